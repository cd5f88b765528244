/*
 * Acts as a Java agent entry point. premain stores the agent argument, rejects JVMs reporting 1.x
 * below 1.6, resolves the path of the agent jar and runs the license check on it. The outcome is
 * decided in installAgent's catch block. LCEx installs the InstrumentationAgent transformer. A
 * product-modification message ends the JVM. Any other license error installs the transformer,
 * prints a hint and exits. A normal return from the check installs no transformer.
 */
package sum.jli.instrumentor;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;

import sum.util.LicenseException;
import sum.util.LicenseExceptionAuthent;
import sum.util.LicenseExceptionMalformedKey;

public class Main {

	/**
	 * Agent argument passed at startup
	 */
	public static String startOptions = null;
	
	
	/**
	 * Set only through setWillExpireShown, and nothing here resets it.
	 */
	private static boolean willExpireShown = false;

	/**
	 * Main entry point into the instrumentation..
	 *
	 * @param agentArgument passed to the agent by calling jar.
	 * @param instrumentation that is handling the instrumentation.
	 */
	public static void premain(
			String agentArgument, Instrumentation instrumentation) {

		startOptions = agentArgument; 

		initAgent(instrumentation);
	}


	private static void initAgent(Instrumentation instrumentation) {
		try {
			String version = System.getProperty("java.version");
			// "1.5.0_22" gives 1 and 5 and exits with code 1, and "11.0.2" passes. "17" splits
			// into a single part, so the check is skipped.
			final String[] versionSplit = version.split("\\.");
			if(versionSplit.length >= 2) {
				final int majorJVM = Integer.valueOf(versionSplit[0]);
				final int minorJVM = Integer.valueOf(versionSplit[1]);
				if(majorJVM == 1 && minorJVM < 6) {
					printJvmVersionError();
					System.exit(1);
				}
			}
			
			installAgent(instrumentation);

		} catch(Exception exc) {
			// Any exception here, such as a failure to resolve the jar path, ends the JVM with
			// status -1.
			System.out.println(exc.getMessage());
			System.exit(-1);
		}
	}

	private static void printJvmVersionError() {
		System.out.println("Race Catcher requires that application is run by JVM 1.6 or higher. Exiting...");
	}

	private static boolean checkLicense(String key) throws LicenseException {
		LicenseException lastException = null;
		try {
			LicenseChecker.getInstance().validateLicense(key);
		} catch (LicenseException le) {
			// Authentication and malformed-key failures are tolerated unless their message ends
			// with "Key not found". Every other LicenseException, LCEx included, goes up to
			// installAgent.
			if ((le instanceof LicenseExceptionAuthent) ||
				(le instanceof LicenseExceptionMalformedKey)) {
					if(le.getMessage().endsWith("Key not found")) {
						throw le;
					}else {
						// other authentication failures are tolerated here
					}
			}else {
				throw le;
			}
		}
		return true;
	}

	private static boolean installAgent(
		Instrumentation instrumentation) throws Exception {
		try {
			String agentJarPath = null;

			try {
				// Locates the jar or directory this class was loaded from. It goes through a URI
				// so escaped characters are decoded, then canonicalizes the path.
				File agentJar = new File(Main.class.getProtectionDomain()
						.getCodeSource().getLocation().toURI().getPath());
				try {
					agentJarPath = agentJar.getCanonicalPath();
				} catch (IOException ioe) {
					throw (new Exception(
							"failed to get path to current jar file."
									+ ioe.toString()));
				}
			} catch (URISyntaxException use) {
				throw (new Exception("failed to get path to current jar file."
						+ use.toString()));
			}

			// Returns true when checkLicense completes normally, and then no transformer is added.
			return runLicenseCheck(agentJarPath);

		} catch (LicenseException le) {
			LicenseChecker lic = LicenseChecker.getInstance();

			if (le instanceof LCEx) {
				instrumentation
						.addTransformer(new InstrumentationAgent());
			} else if (le.getMessage().contains("Detected product modifications")) {
				System.out.println(le.getMessage());
				System.exit(-1);
			} else {
				instrumentation
						.addTransformer(new InstrumentationAgent());
				String message = le.getMessage();
				// For example, "Bad license key cookie" becomes "Bad license" and then "Bad
				// license.".
				if (message.endsWith(" key cookie")) {
					message = message.substring(0, message.length()
							- " key cookie".length());
				}
				if (!message.endsWith(".")) {
					message += ".";
				}
				System.out
						.println(message
								+ "\n"
								+ "Start \"sumui\" or \"sumc\" to set local license or license server license."
								+ "\n");
				System.exit(-1);
			}
			return true;
		}
	}

	private static boolean runLicenseCheck(String agentJarPath) throws Exception {
		return checkLicense(agentJarPath);
	}
	
	public static boolean isWillExpireShown() {
		return willExpireShown;
	}



	public static void setWillExpireShown() {
		willExpireShown = true;
	}
}
