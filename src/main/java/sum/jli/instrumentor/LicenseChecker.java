/*
 * A singleton that runs an hourly watchdog thread and a one-shot license validation. Building the
 * instance starts the daemon thread, which compares the stored checkedTime setting with the
 * current time and notifies listeners once it is too old. validateLicense compares a checksum of
 * the agent jar with the text in LIB/.sig. It then starts a ServerLicenseClient, using this object
 * as the lock, and waits up to 6 seconds for that client's notify. The client passes the server's
 * reply to parseStatus. Listeners are copied under this object's monitor before they are called.
 */
package sum.jli.instrumentor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import sum.util.FileText;
import sum.util.LicenseException;
import sum.util.SumConfig;
import sum.util.SumUtil;

/**
 * Checks product license (via Node Manager) and license status at fixed interval (once per hour).
 * 
 *
 */
public class LicenseChecker {
	
	/**
	 * Created lazily by getInstance. Because the constructor starts the watchdog, the first call
	 * also starts a background thread.
	 */
	private static LicenseChecker instance = null;

	
	/**
	 * 1 * 60 * 60 * 1000 = 3,600,000 ms, the pause between watchdog passes.
	 */
	final int CHECK_INTERVAL_MS = 1 * 60 * 60 * 1000;

	/**
	 * Stays null until the first addListener, and notifyListeners returns early while it is null
	 * or empty.
	 */
	ArrayList<LicenseListener> listeners = null;
	
	private static final SumConfig settings = SumConfig.getInstance();

	/**
	 * Holds -2 until parseStatus runs, then 0 or 1.
	 */
	private int status = -2;


	
	LicenseChecker() {
		startWatchdog();
	}
	
	/**
	 * Retrieves (or creates) instance of license checker
	 * 
	 * @return LicenseChecker
	 */
	public synchronized static LicenseChecker getInstance() {
		if (instance == null ) { // synchronized !
			instance = new LicenseChecker();
		}
		return instance;
	}
	
	
	public synchronized void addListener(LicenseListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<LicenseListener>();
		}
		listeners.add(listener);
	}
	
	
	/**
	 * A non-numeric setting makes parseLong throw NumberFormatException. An empty setting yields a
	 * time 24 hours back, so the first watchdog pass sees an age of at least 24 hours.
	 */
	protected long getCheckedTime() {
		long checkTime = 0L;
		String ct = settings.getCommonSetting("checkedTime");
		if (!ct.isEmpty()) {
			checkTime = Long.parseLong(ct);
		}else {
			Calendar now = Calendar.getInstance();
			checkTime = now.getTimeInMillis() - 24 * 60 * 60 * 1000;			
		}
		return checkTime;
	}
	
	
	/**
	 * Any exception thrown by a listener is swallowed, and the remaining listeners in the copy are
	 * not called.
	 */
	protected void notifyListeners() {
		try {
			if (listeners == null || listeners.isEmpty()) return;
			
			LCEvent event = new LCEvent(this);
			ArrayList<LicenseListener> ll = null;

			// synchronized !
			synchronized(this) {
				// The clone is taken under the same monitor that addListener holds, so listeners
				// are then called on a stable copy without holding the lock.
				ll = (ArrayList<LicenseListener>)listeners.clone();
			}
			
			for(LicenseListener listener: ll) {
				listener.onLicenseEvent(event);
			}
		} catch(Exception e) {
			;
		}
	}

	
	private void startWatchdog() {
		Thread thr = new Thread("LW") {
			@Override
			public void run() {
				try {
					String dom = SumConfig.getInstance().getServerSetting("LICENSE_SRV_USERDOM");
					boolean iSCSTA = false;
					
					// Domains with these prefixes use the 2-hour limit instead of 24 hours.
					if (dom.startsWith("CAGENTA") || dom.startsWith("CSTA")) {
						iSCSTA = true;
					}
					
					while(true) {
						long checkTime = getCheckedTime();
						Calendar now = Calendar.getInstance();


						long diffInMillis = now.getTimeInMillis() - checkTime;



						// The limit is 86,400,000 ms, or 7,200,000 ms for those domains. This loop
						// never writes checkedTime, so notifications repeat every hour until
						// something else updates the setting.
						if (diffInMillis > ((iSCSTA) ? 2 : 24) * 60 * 60 * 1000) {
							// notify listeners when the last check is older than 24 hours (2 hours for CAGENTA/CSTA domains)
							notifyListeners();
						}
						
						
						// An interrupt during this sleep reaches the outer catch and ends the
						// thread. Any other exception, such as a bad checkedTime value, also ends
						// it.
						sleep(CHECK_INTERVAL_MS);
					}
				} catch (InterruptedException e) {
					;
				}
			}
		};
		// A daemon thread, so it never keeps the JVM alive on its own.
		thr.setDaemon(true);
		thr.start();
	}
	
	
	/**
	 * Returns -1 for a null path, an empty signature or a checksum error, 2 when the signatures
	 * differ, and 0 when they match.
	 */
	private static int checkSignatureFile(String path) {
		
		if (path == null) {
			return -1;
		}
		
		SumConfig config = SumConfig.getInstance();
		StringBuffer libPath = new StringBuffer(config.getCommonSetting("LIB"));
		
		// The separator is added only when missing, so a LIB value of "lib" gives "lib/.sig" with
		// a "/" separator.
		if (false == libPath.toString().endsWith(File.separator)) {
			libPath.append(File.separator);
		}
		
		libPath.append(".sig");
		
		String signature = null;
		

		String sig = FileText.readText(new File(libPath.toString()));
		signature = sig.trim();

		if (signature.isEmpty()) {
			return -1;
		}
		
		// Only element 0 is read; it holds either the checksum or a text starting with "Error".
		String calculatedSig[] = computeFileChecksum(path);
		if (calculatedSig[0].startsWith("Error")) {
			return -1;
		}
		
		if (false == signature.equals(calculatedSig[0])) {
			return 2;
		}
		
		return 0;
	}
	
	
	/**
	 * Verifies the product signature, then queries the NodeManager for the license status.
	 * Always ends by throwing LCEx.
	 * 
	 * @param signatureFilePath path of the agent jar to verify
	 * @throws LicenseException
	 */
	protected void validateLicense(String signatureFilePath) throws LicenseException {
		
		// A null path skips the signature check and goes straight to the server query.
		if (signatureFilePath != null) {
			long startTime = 0;

			if (SumUtil.isInfoEnabled()) {
				startTime = System.currentTimeMillis();
			}
			
			int reason = checkSignatureFile(signatureFilePath);
			
			// Both nonzero codes, -1 and 2, throw here before any server contact. Main matches the
			// "Detected product modifications" text of this message to decide to exit.
			if (0 != reason) {
				LicenseException.throwLicenseException("Detected product modifications, code =" + String.valueOf(reason), 0);
			}
			
			if (SumUtil.isInfoEnabled()) {
				long delayS = System.currentTimeMillis() - startTime;

				System.out.println("delay1 =" + delayS);
			}
		}
		
		// Passing this object as the lock lets the client wake the wait below when its run ends.
		ServerLicenseClient client = new ServerLicenseClient(this);
		long startTimeNT = 0;
		
		try {
			try {
				client.start();
				
				if (SumUtil.isInfoEnabled()) {
					startTimeNT = System.currentTimeMillis();
				}

				// the client notifies this object when it is done
				synchronized (this) {
					// Returns on the client's notify or after 6000 ms, whichever comes first; it
					// must hold this object's monitor to call wait.
					wait(6000);
				}

				if (SumUtil.isInfoEnabled()) {
					long delayNT = System.currentTimeMillis() - startTimeNT;

					System.out.println("delay2 = " + delayNT);
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}			
		} finally {
			// A throw inside finally replaces any exception from the try block. Main handles LCEx
			// by installing the transformer.
			throw new LCEx();
		}
	}
	
	protected void triggerServerCheck() throws LicenseException {
		InstrumentationAgent.sendCoRequest();
	}
	
	
	/**
	 * Check if domain is standalone
	 *
	 */
	protected final boolean isStandaloneDomain() {
		
		String dom = SumConfig.getInstance().getServerSetting("LICENSE_SRV_USERDOM");
		
		// Only the first character of the domain setting decides the result.
		if (dom.startsWith("O")) {
			return true;
		}
		return false;
	}
	


	/**
	 * Only the first token is used: {"3"} sets status 0 and {"-1"} sets 1. A non-integer first
	 * token throws NumberFormatException. This runs on the client thread.
	 */
	protected void parseStatus(String[] tokens) {
    	if (tokens == null) {
    		return;
    	}

    	int srvStatus = Integer.valueOf(tokens[0]).intValue();

    	if (srvStatus > -1) {
    		status = 0;
    	}else {
    		status = 1;
    	}
	}
	
	
	protected final int getStatus() {
		return status;
	}	
	
	/**
	 * Computes the checksum of the given file
	 * 
	 * @param signatureFilePath
	 * @return String array, the first element holds the checksum or an error text
	 */
	private static String[] computeFileChecksum(String signatureFilePath) {
		// The array has three slots, but only index 0 is ever filled; the others stay null.
		final int libCount = 3;
		String[] result = new String[libCount];

		File sumJiJar = new File(signatureFilePath);

		if (!sumJiJar.exists()) {
			result[0] = "Error - file not found";
			return result;
		}

		try
		{ 
			String base = SumUtil.md5OfFile(sumJiJar);

			result[0] = computeChecksum(base);
		} catch(Exception e) {
			result[0] = "Error " + e.getMessage();
		}
		
		return result;
	}
	
		
	/**
	 * Appends the salt constant to the MD5 text, hashes the UTF-8 bytes with SHA-256 and
	 * base64-serializes the result. It returns "Error" when any step fails or the encoding is
	 * null.
	 */
	private static String computeChecksum(String baseString) {
			String result = "Error";
			try {
				final String salt = "U/dlFOh8Qd14QfF7V+16RN18U+tXEbsxFd0=";
				
				String sha256 = SumUtil.sha256OfBytes((baseString + salt).getBytes("UTF8"));
				
				try {
					String encoded =  SumUtil.serializeToBase64(sha256);
					if (encoded == null) {
						return result;
					} else {
						return encoded;
					}
				} catch (IOException e) {
					System.out.println(e.getMessage());
					return result;
				}
			}catch(Exception e){
				System.out.println(e.getMessage());
			}
			
			return result;
		}
	
}
