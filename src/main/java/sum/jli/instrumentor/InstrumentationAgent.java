package sum.jli.instrumentor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import sum.cside.CSide;
import sum.cside.Repository;
import sum.cside.RaceLogger;
import sum.depends.ClassDC;
import sum.util.AgentConstants;
import sum.util.FileText;
import sum.util.HostConfig;
import sum.util.LicenseException;
import sum.util.LicenseExceptionAuthent;
import sum.util.LicenseExceptionMalformedKey;
import sum.util.NetworkMessage;
import sum.util.OperatingSystem;
import sum.util.SumConfig;
import sum.util.SumUtil;
import sum.util.WorkingDirectory;

/* 
 * Class file transformer of the instrumentation agent.
 */
public class InstrumentationAgent  implements ClassFileTransformer, LicenseListener {
	/**
	 * Holds the original bytes of classes whose internal name contains "/jsp/" and that load
	 * before the project directory exists, keyed by internal name; once the directory is made they
	 * are written there and the map is cleared.
	 */
	private static HashMap<String, byte[]> jspClassBytes = new HashMap<String, byte[]>();
	/**
	 * Set by the constructor only when a port was configured, and stays null otherwise, so code
	 * that sends messages checks it first.
	 */
	private static CommThread commThread = null;
	/**
	 * Receives the name of every class that gets past the filters in transform; the processor
	 * thread flushes it periodically, the shutdown hook drains it, and its written count becomes
	 * the "classes studied" entry.
	 */
	private static ClassNameBuffer classTracker = new ClassNameBuffer();
	/**
	 * The project directory with full path. It is created underneath the directory
	 * defined by the SE_CLASSPATH setting.
	 */
	protected static String projectDir;
	private static String projectName;
	private static String classpathDir;
	private static String libDir;
	private static String javaExecutable;
	/**
	 * Stays -1 unless the PORT server setting parses. The static initializer takes the first
	 * comma-separated value, and a parse failure resets it to -1, in which case no CommThread is
	 * started.
	 */
	private static int port = -1;
	private static final String userName;
	private static final String tmpDir;
	/**
	 * Set once, by the first transform call that sees the main class; from then on later classes
	 * skip the project-creation block.
	 */
	private static boolean projectCreated = false;;
	/**
	 * 0 - authorized, any other value - denied.
	 */
	private static int licenseState = 0;
	/**
	 * true if after report about expired license
	 * was shown.
	 */
	private boolean expiredWarningShown = false;
	/**
	 * true if shutdown hook sequence has finished.
	 */
	private static boolean shutdownDone = false;
	/**
	 * Used as the source name in log entries; inside transform and saveJspClass a parameter with
	 * the same name hides it.
	 */
	private static final String className = InstrumentationAgent.class.getName();
	/**
	 * Switched by the "Analysis Off" and "Analysis On" messages. When true, transform skips
	 * ClassDC instrumentation, and writeRunStat records the options "BB" instead of "A".
	 */
	private static boolean analysisOff = false;
	/**
	 * True only for agent mode 2. It selects writeProfileRunStat when the project is created and
	 * the .pro output in the shutdown hook.
	 */
	private static boolean profileMode;
	/**
	 * full path of the project being profiled
	 */
	private static String profilePath;
	/**
	 * include patterns read from the .proj_filter_in file.
	 */
	private static List<String> includeFilters;
	/**
	 * The exclude patterns from .proj_dns in the NEXT_RUN directory, or null. Classes whose names
	 * start with any entry are passed through unchanged unless they turn out to be the main class.
	 */
	private static List<String> projectDnsList;
	/**
	 * Assigned as a side effect of computeJvmStartTime while jvmStartTime is initialized, so it is
	 * ready before the static block runs; it is appended to the project name.
	 */
	private static String runTimestamp;
	/**
	 * True until the main class is found. While it is true, each class is scanned for a main
	 * method, and classes outside the include filters still go on to the exclusion checks.
	 */
	private static boolean transformEnabled = true;
	/**
	 * Computed once at class initialization from Main.startOptions; runReload refuses to reload
	 * when it is false.
	 */
	private static final boolean reloadEnabled = isNumericStartOption();
	/**
	 * Comes from the first comma-separated part of AGENT_START_OPTION. The value 1 turns analysis
	 * on, 2 selects profile mode, and any other value leaves both off.
	 */
	private static byte agentMode;
	/**
	 * MD5 of the main class bytes, written to .runstat as class_md5. It stays null until the main
	 * class is detected.
	 */
	static private  String classMd5;
	/**
	 * the only instance of SumConfig class.
	 */
	static final SumConfig config ;
	/**
	 * filters includes package and class names to compare given class name
	 * (full name) against.
	 */
	private static FilterConfig projectFilters;
	/**
	 * current user, used in licensing
	 */
	private static final String licenseUser;	
	/**
	 * true if user asked to obtain profile info
	 */
	private static boolean profileOption;
	/**
	 * JVM start time, used for the overhead report.
	 */
	private static final long jvmStartTime = computeJvmStartTime();
	/**
	 * requested number of processors
	 */
	private static final Integer processCount;
	/**
	 * 
	 * thresholds: [0] - min; [1] - max
	 */
	private static final double[] thresholds = new double[2];
	
	/**
	 * The daemon thread that the static initializer creates and starts to flush the class tracker.
	 */
	static final Thread processorThread;
	/**
	 * Both accessors lock this instance while they read or write the static flag that controls the
	 * main-class search.
	 */
	private synchronized boolean getTransformEnabled() {
		return transformEnabled;
	}
	private synchronized void setTransformEnabled(boolean b) {
		transformEnabled = b;
	}
	
	/**
	 * @return true, if start up options is a single digit or number, false otherwise
	 */
	private static boolean isNumericStartOption(){
		// Any string that Integer.valueOf accepts enables reload. For example "12" and "-3" give
		// true, while "p" or a null option gives false.
		boolean allowReload=false;
		if(Main.startOptions !=null){
			try {
				Integer.valueOf(Main.startOptions);
				allowReload = true;
			} catch (NumberFormatException e) {
			}
		}
		return allowReload;
	}
	private void computeClassMd5(byte[] bytes){
		// Called only when the main class is detected, just before the project directory is built,
		// so the run stat writers can include the hash.
		classMd5 = SumUtil.md5OfBytes(bytes);
	}
	private static boolean isInSkipList(String name){
		// Uses exact equality against AgentConstants.skipList, with no prefix or pattern matching.
		for(String s:AgentConstants.skipList){
			if(s.equals(name))
				return true;
		}
		return false;
	}
	/**
	 * @return true if the class may appear in a message read from the node manager
	 */
	private static boolean isMessageClass(String name){
		// Acts as the allow-list for the filtering ObjectInputStream in openStreams. It accepts
		// NetworkMessage, classes directly in java.lang (java.lang.String passes because no dot
		// follows the prefix, but java.lang.reflect.Method does not), and two-character names
		// starting with '[', which are primitive arrays such as "[B".
		if(name.equals(NetworkMessage.class.getName()))
			return true;
		if(name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0)
			return true;
		return name.length() == 2 && name.charAt(0) == '[';
	}
	private static void configureForClass(String name) {
		// CSide is reconfigured only when the dotted main class name is in the skip list. This
		// time the last argument is Boolean.TRUE instead of the null used at startup, and the
		// other settings are repeated unchanged.
		if(isInSkipList(name)){
			CSide.configure(agentMode==1,
				agentMode==2, profileOption, processCount, thresholds,
				Boolean.TRUE);
		}
		
	}

	protected static boolean getProfileMode() {
		return profileMode;
	}
	public InstrumentationAgent() {
		// Starts the communication thread only when a port was configured, then registers with the
		// license checker so that every license event runs checkLicense.
		if (port != -1) {
			commThread = new CommThread();
			commThread.start();
		}
		LicenseChecker.getInstance().addListener(this);
	}
	@Override
	public void onLicenseEvent(LCEvent event) {
		// Each license event reruns the server check and reapplies the stored license state.
		checkLicense();
	}
    /**
     * Triggers a license check. If the license is not authorized,
     * analysis is switched off and the user is warned once.
     */
    public final void checkLicense(){
    	// checkLicenseKey rethrows only a missing key or other kinds of license exception. In
    	// every case applyLicenseState runs afterwards and acts on the static licenseState, which
    	// this method does not change itself.
    	try{
    		checkLicenseKey(null); 
    	} catch(LicenseException e){
    		LicenseChecker licenseChecker= LicenseChecker.getInstance();
    		if(e instanceof LCEx) {
    		}
    	}
    	applyLicenseState();
    }
    /**
     * If the license is not authorized, analysis is switched off and the user is warned once.
     */
    private void applyLicenseState(){
    	String errorText;
    	// Does nothing while licenseState is 0. Otherwise, if analysis is active, it is switched
    	// off, a warning goes to the log and stdout, and a reload is attempted through the comm
    	// thread. The stderr notice is printed at most once per agent instance because
    	// expiredWarningShown is set first.
    	if(licenseState!=0){
    		if(CSide.isEnabled()){
    			CSide.ssa(false);
    			errorText = "License has expired. Switching to Analysis Off";
    			RaceLogger.logToCurrentWriter('W', null, null, errorText);
    			System.out.println(errorText);
    			if(null!=commThread){
    				commThread.runReload();
    			}
    		}
    		
			if(!expiredWarningShown){
				expiredWarningShown = true;
				errorText="SUM4JTA license has expired.\n Run sumc or sumui to request and activate license.";
				System.err.println("SUM4JTA license has expired.\n Run sumc or sumui to request and activate license.");
			}

    	}
    }
    /**
     * Triggers a server license check. Authentication and malformed key
     * failures are tolerated unless the key was not found.
     */
	private void checkLicenseKey(String errorText) throws LicenseException {
		String errorText2=null;
		try{
			// Authentication and malformed-key failures are swallowed here unless their message
			// ends with "Key not found". Every other LicenseException propagates to checkLicense.
			LicenseChecker.getInstance().triggerServerCheck();
		} catch(LicenseException e){
			if (e instanceof LicenseExceptionAuthent
					|| e instanceof LicenseExceptionMalformedKey){
				errorText2 = e.getMessage();
				// The test is on the message suffix only, so either exception kind with such a
				// message is rethrown.
				if (errorText2.endsWith("Key not found")){
					throw e;
				}				
			} else
				throw e;
		}

	}
	/**
	 * Gets JVM start time and builds the run time stamp (start date and process id)
	 * used in the result folder name.
	 * @return JVM start time
	 */
	protected static long computeJvmStartTime(){		
		// The runtime name often has the form pid@host, and the part before '@' is kept. For a
		// name "4242@box" the stamp becomes the start time in yyyy_MM_dd_HH_mm_ss form plus
		// "_4242". That is seven underscore-separated parts, which is exactly what stripRunSuffix
		// removes.
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		String vmName = runtime.getName();
		long startTime = runtime.getStartTime();
		int idx = vmName.indexOf("@");
		// If '@' is missing, or is the first character, the whole runtime name is used.
		if(idx>0)
			vmName = vmName.substring(0, idx);		
		Date date = null;
		// A start time that is not positive is replaced by the current time for the stamp only;
		// the raw value is still returned.
		if (startTime >0L) date = new Date(startTime);
		else date = new Date();
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	    runTimestamp = formatter.format(date) + "_" + vmName;
	    return startTime;
	}
	@Override
	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Returning null tells the JVM to keep the original bytes. The whole body sits inside a
		// try, so any Exception is printed and turns into null, while an Error is not caught at
		// this level.
		try {
		// A nonzero license state disables everything, including main-class detection and project
		// creation.
		if(licenseState!=0)
			return null;
		// The JVM may pass a null name, and such classes are left alone.
		if(className==null)
			return null;
		boolean transform= getTransformEnabled();	
		boolean isAllowed = SumUtil.isAllowed(className, includeFilters, null);

		// Classes outside the include filters are dropped here only after the main class has been
		// found. Before that they still go through the main-class check below.
		if(!isAllowed) {
			if(!transform){
				return null;
			}
		}
		/**
		 * TRUE if the class matches the project DNS list, null when there is no list
		 */
		Boolean inProjectDns = null;
		boolean useDefaultTransform = false;
		if (projectDnsList != null && !projectDnsList.isEmpty()) {
			if (SumUtil.startsWithAny(className, projectDnsList))
				inProjectDns = Boolean.TRUE;
			else
				inProjectDns = Boolean.FALSE;
		}
		// inProjectDns only ever holds Boolean.TRUE, Boolean.FALSE or null, so this reference
		// comparison is exact. A class matching the project DNS list, or an excluded prefix when
		// it does not match, is passed through unchanged unless it turns out to be the main class.
		if (inProjectDns != Boolean.TRUE) {
			for (String qName : AgentConstants.excludedPrefixes) {
				if (className.startsWith(qName)) {
					useDefaultTransform = true;
					break;
				}
			}
		} else
			useDefaultTransform = true;
		// Stays null unless this very class is detected as the one holding the main method.
		String projMainName=null;
		if(transform){
			// MainClassDetector parses the bytes. On a hit the search is switched off, because
			// transform is true inside this branch, so later classes skip it. The name is then
			// taken from Repository, not from the className argument.
			MainClassDetector mcd = new MainClassDetector(className, classfileBuffer);	
			if(mcd.isMainClassFound()) {
					setTransformEnabled(!transform);
					projMainName= Repository.getMainMethodClassName();
					computeClassMd5(classfileBuffer);
			}
		}
		// A class outside the include filters passes through unchanged unless it is the main
		// class.
		if(!isAllowed && null == projMainName )
			return  null;
		byte[] instrCode = null;
		// An excluded or project-listed class is returned unchanged unless it is the main class;
		// instrCode is still null at this point.
		if(useDefaultTransform && null==projMainName)
			return instrCode;
		// With analysis off, instrCode stays null, so the class loads unchanged but is still
		// tracked and can still trigger project creation.
		if(!analysisOff){
			ClassDC op = new ClassDC(classfileBuffer, 0, classfileBuffer.length);
			instrCode = op.getInstrumentedCode(getProfileMode());
			if(instrCode!=null){
				try {
					// The instrumented class is registered first. If Repository then reports the
					// type, given as a descriptor such as "Lcom/x/A;", as a class loader, the
					// instrumented bytes are discarded. Any Exception or Error during registration
					// also falls back to the original bytes.
					Repository.addClassToRepository1(op.getKlassObject());
					if(Repository.checkIfClassLoader("L"+className+";")){
						return null;
					}
				} catch (Exception e) {
					return null;
				} catch (Error e){
					return null;
				}
			} else if(op.getKlassObject()!=null){
				Repository.addClassToRepository1(op.getKlassObject());
			}
		}
		// Every class that reaches this point is recorded, whether or not it was instrumented.
		classTracker.addClassName(className);
		// Until the main class creates the project, JSP classes are buffered with their original
		// bytes and the instrumented bytes are returned directly.
		if(projMainName==null && !projectCreated){
			if (className.contains("/jsp/")) { // kept until the project directory exists
					jspClassBytes.put(className, classfileBuffer);
			}
			return instrCode;
		}
		// This block runs only for the main-class call, because projMainName is non-null whenever
		// projectCreated is still false here.
		if(!projectCreated){
			projectCreated = true;
			// Turns the internal name into a dotted name, for example "com/x/App" into
			// "com.x.App".
			String mainClassName = projMainName.replaceAll("/", ".");	
			configureForClass(mainClassName);
			// An optional label from the system property is put in front. Label "L", main
			// "com.x.App" and stamp T give "L_com.x.App_T"; without a label the result is
			// "com.x.App_T".
			String label = System.getProperty(
					"sum4jvm.prepend.label", "");
			if (!label.isEmpty())
				projectName = label + "_"+ mainClassName + "_"+runTimestamp;
			else
				projectName = mainClassName + "_"+runTimestamp;
			StringBuilder s = new StringBuilder(classpathDir);
			s.append(projectName);
			// mkdirs returns false if the directory already exists or cannot be created. In that
			// case projectDir stays null, the run stat writers return early, and the comm thread
			// keeps waiting in waitForProjectDir.
			if(new File(s.toString()).mkdirs()){
				if(SumUtil.isInfoEnabled()) {
					System.out.println("Race Catcher: made project directory : " + s.toString());
				}
				projectDir = s.toString();
				// Wakes waitForProjectDir, which waits on the same CommThread monitor, so the
				// hello message can go out with the new directory.
				if(commThread!= null) {
					synchronized(commThread){
						commThread.notify();
					}
				}
				// For projectName "com.x.App" followed by the seven stamp parts, the split drops
				// the last seven parts and leaves "com.x.App". The remaining parts are joined
				// without separators, so a label "L" gives "Lcom.x.App" and a class "my_App" gives
				// "myApp".
				String baseName=stripRunSuffix(projectName);
				profilePath = projectDir+File.separator+baseName ;	
				// Profile mode writes the profile run stat and passes the base path to CSide.spw;
				// otherwise the plain run stat is written. In both cases the path then goes to
				// CSide.srp.
				if (profileMode) {
					writeProfileRunStat();
					CSide.spw(profilePath);
				} else{
					writeRunStat();
				}
				CSide.srp(profilePath);
				//--- write project filter lists into the project directory
				writeProjectFilters();

				// Writes the JSP classes buffered before the directory existed, then empties the
				// buffer.
				for(String key: jspClassBytes.keySet()) {
					byte[] b = jspClassBytes.get(key);
					saveJspClass(key+".class", b);
				}
				jspClassBytes.clear();
			} else {
				System.err.println("Race Catcher: Failed to make project directory : " + s.toString());
			}
		}
		// After creation, JSP classes are saved directly as they load, including on the call that
		// created the project.
		if (className.contains("/jsp/")) 
			saveJspClass(className + ".class", classfileBuffer);
		
		return instrCode;
		} catch(Exception e){
			System.out.println(e);
			return null;
		}
	}
	/**
	 * This method removes the time stamp and process id parts from the string:
	 * the last 7 parts separated by _. The remaining parts are joined
	 * without separator.
	 * 
	 * @param original - name to be stripped
	 * @return stripped name
	 */
	private static String stripRunSuffix(String original){ 
		// When the name has fewer than eight underscore-separated parts, lim is zero or negative
		// and the result is an empty string.
		String []names = original.split("_");
		StringBuilder wr = new StringBuilder();
		int lim = names.length-7;
		for(int i=0;i<lim; i++){
			wr.append(names[i]);
		}
		return wr.toString();
	}
	/**
	 * This method writes run parameters to '.runstat' file
	 * into project directory.
	 * These are:
	 *<li> JVM version, vendor and name</li>
	 *<li> boot class path and class path</li>
	 *<li> JVM input arguments</li>
	 *<li> working directory of application under profile.</li>
	 *<li> agent options and license state</li>
	 *<li> OS type.</li>
	 *<li> license user</li>
	 *<li> MD5 hash of the main class</li>
	 */
	private static void writeRunStat(){
		// Appends key=value lines separated by CSide.lineSeparator, so repeated writes to the same
		// directory add up in one file. The class_md5 value was set when the main class was
		// detected, just before this call.
		try {
			if(projectDir == null)
				return;
			String runstat = projectDir + File.separator + ".runstat";
			String java_version = null;
			String vm_name = null;
			String vendor = null;
			String vm_Version = null;
			String bootClassPath = null;
			String classPathDecl = null;
			List<String> jvmArguments = null;
			StringBuilder sb = new StringBuilder();
			// A failure in any management call is swallowed. Values read before it are kept, and
			// the rest stay null so their lines are left out.
			try {
				java_version = System.getProperty("java.version");		
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				vm_Version = runtime.getVmVersion();

				vm_name = runtime.getVmName();
				vendor = runtime.getVmVendor();
				classPathDecl = runtime.getClassPath();
				jvmArguments = runtime.getInputArguments();
				// Last, because it throws UnsupportedOperationException from Java 9 on.
				bootClassPath = runtime.getBootClassPath();
			} catch (Exception e) {
			}
			// java.version is the only key always written, with an empty value if it could not be
			// read.
			sb.append("java.version").append("=");
			if (java_version != null) {
				sb.append(java_version);
			}
			sb.append(CSide.lineSeparator);
			if (vm_Version != null) {
				sb.append("java.vm.version").append("=").append(vm_Version)
						.append(CSide.lineSeparator);
			}
			if (vendor != null) {
				sb.append("java.vendor").append("=").append(vendor)
						.append(CSide.lineSeparator);
			}
			if (vm_name != null) {
				sb.append("java.vm.name").append("=").append(vm_name)
						.append(CSide.lineSeparator);
			}
			if (bootClassPath != null) {
				sb.append("boot_class_path").append("=").append(bootClassPath)
						.append(CSide.lineSeparator);
			}
			if (classPathDecl != null) {
				sb.append("class_path").append("=").append(classPathDecl)
						.append(CSide.lineSeparator);
			}
			// Arguments are joined with commas, so ["-Xmx1g","-ea"] gives
			// "jvm_input_args=-Xmx1g,-ea".
			if (jvmArguments != null) {
				sb.append("jvm_input_args");
				sb.append("=");
				boolean first = true;
				for (String arg : jvmArguments) {
					if (!first)
						sb.append(",");
					first = false;
					sb.append(arg);
				}
				sb.append(CSide.lineSeparator);
			}
			String workDir = WorkingDirectory.getWorkingDirectory();
			if (workDir != null) {
				sb.append("working_dir").append("=").append(workDir)
						.append(CSide.lineSeparator);
			}

			// "A" marks a run with analysis on, and "BB" is written when analysis has been
			// switched off.
			String options = "A";
			if (analysisOff) {
				options = "BB";
			}
			sb.append("agent options").append("=").append(options)
					.append(CSide.lineSeparator);
			// Recorded as licensed whenever the license checker does not report a standalone
			// domain.
			boolean licensed = !LicenseChecker.getInstance()
					.isStandaloneDomain();
			sb.append("licensed").append("=")
					.append(String.valueOf(licensed))
					.append(CSide.lineSeparator);

			sb.append("os").append("=").append(OperatingSystem.getName())
					.append(CSide.lineSeparator);
			sb.append("lsuser").append("=")
					.append(config.getServerSetting("LICENSE_SRV_IUSER"))
					.append(CSide.lineSeparator);
			sb.append("class_md5").append("=")
					.append(classMd5)
					.append(CSide.lineSeparator);
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(
							runstat, true))) {
				bw.write(sb.toString());
			}
			// CSide.iah receives the class path, the working directory and the project directory
			// only after the file has been written; an IOException skips this call.
			CSide.iah(classPathDecl, workDir, projectDir);
		} catch (IOException e) {
			RaceLogger.logToCurrentWriter('E', className, null, "failed to write run.stat file: "+e.toString());
		}
	}
	/**
	 * This method writes run parameters of process being profiled to '.runstat' file
	 * located in the project directory specified by projectDir variable:
	 * agent options, JVM version info, class paths, JVM input arguments,
	 * working directory, license state, OS type, license user and
	 * MD5 value of main class.
	 */
	private static void writeProfileRunStat(){
		// Differs from writeRunStat in three ways: the agent options line comes first with the
		// value "Profile", java.version is left out when unknown, and there is no A/BB
		// distinction.
		try {
			if(projectDir == null)
				return;
			String runstat = projectDir + File.separator + ".runstat";
			StringBuilder sb = new StringBuilder();
			sb.append("agent options").append("=").append("Profile").append(CSide.lineSeparator);
			String vm_version = null;
			String vm_name = null;
			String vendor = null;
			String java_version = null;
			String bootClassPath = null;
			String classPathDecl = null;
			List<String> jvmArguments = null;
			try {
				java_version = System.getProperty("java.version");		
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
				vm_version = runtime.getVmVersion();

				vm_name = runtime.getVmName();
				vendor = runtime.getVmVendor();
				classPathDecl = runtime.getClassPath();
				jvmArguments = runtime.getInputArguments();
				// Last, because it throws UnsupportedOperationException from Java 9 on.
				bootClassPath = runtime.getBootClassPath();
			} catch (Exception e) {
			}
			
			// Each value that could not be read is simply left out of the file.
			if (java_version != null) 
				sb.append("java.version").append("=").append(java_version).append(CSide.lineSeparator);
			if (vm_version != null) 
				sb.append("java.vm.version").append("=").append(vm_version).append(CSide.lineSeparator);
			if (vendor != null) 
				sb.append("java.vendor").append("=").append(vendor).append(CSide.lineSeparator);
			if (vm_name != null) 
				sb.append("java.vm.name").append("=").append(vm_name).append(CSide.lineSeparator);
			if (bootClassPath  != null)
				sb.append("boot_class_path").append("=").append(bootClassPath).append(CSide.lineSeparator);
			if (classPathDecl != null)
				sb.append("class_path").append("=").append(classPathDecl).append(CSide.lineSeparator);
			if (jvmArguments != null) {
				sb.append("jvm_input_args");
				sb.append("=");
				boolean first = true;
				for(String arg:jvmArguments){
					if(!first)
						sb.append(",");
					first=false;
					sb.append(arg);
				}
				sb.append(CSide.lineSeparator);
			}
			String workDir = WorkingDirectory.getWorkingDirectory();
			if (workDir != null) {
				sb.append("working_dir").append("=")
						.append(workDir).append(CSide.lineSeparator);
			}

			boolean licensed = !LicenseChecker.getInstance()
					.isStandaloneDomain();
			sb.append("licensed").append("=")
					.append(String.valueOf(licensed))
					.append(CSide.lineSeparator);

			sb.append("os").append("=").append(OperatingSystem.getName())
					.append(CSide.lineSeparator);
			sb.append("lsuser").append("=")
					.append(config.getServerSetting("LICENSE_SRV_IUSER"))
					.append(CSide.lineSeparator);
			sb.append("class_md5").append("=")
					.append(classMd5)
					.append(CSide.lineSeparator);
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(
							runstat, true))) {
				bw.write(sb.toString());
			}
			CSide.iah(classPathDecl, workDir, projectDir);
		} catch (IOException e) {
			RaceLogger.logToCurrentWriter('E', className, null, 
					"failed to write process profiled to run.stat file : "+e.toString());
		}
	}	
	/**
 	 * Flushes CSide output.
 	 */
	private static void finishCSide() {
		// Called by the shutdown hook after the class tracker is drained and the check-in is sent.
		CSide.flush();
	}
	
	/**
	 * This method appends the given text to the .access file in the project directory.
	 * @param accStr - text to append
	 */
	private static void writeAccessFile(String accStr){
		// Appends to .access. Its only caller in this class is the shutdown hook, which passes the
		// Repository summary when it is not null.
		try {
			if(projectDir == null)
				return;
			String access = projectDir+File.separator+".access";
			BufferedWriter bw = new BufferedWriter(new FileWriter(access, true));
	        bw.write(accStr);
	        bw.close();
		} catch (IOException e) {
			RaceLogger.logToCurrentWriter('E', className, null,         
					"failed to write writeSharedAccess to .access file : "+e.toString());
		}
	}
	
	/**
	 * The name already carries ".class". For "org/apache/jsp/index_jsp.class" the folders under
	 * projectDir are created and the bytes go to projectDir/org/apache/jsp/index_jsp.class, while
	 * a name without a slash is written under "default/".
	 */
	private void saveJspClass(String className, byte [] classBytes) {
		String fileName = null;
		int i = className.lastIndexOf("/");
		if(i<0) {
			String folder = projectDir +File.separator +"default/";
			File f = new File(folder);
			if(!f.exists()) {
				f.mkdir();
			}
			fileName = projectDir+File.separator+"default/"+className;
		} else {
			String folder = className.substring(0, i);
			File f = new File(projectDir+File.separator+folder);
			if(!f.exists()) {
				f.mkdirs();
			}
			fileName = projectDir+File.separator+className;
		}
		
		try (FileOutputStream fileOuputStream = 
                new FileOutputStream(fileName)) {
			fileOuputStream.write(classBytes);
        }catch (FileNotFoundException e){
    		RaceLogger.logToCurrentWriter('E', InstrumentationAgent.className, null,         
    				"failed to save jsp produces class file to project directory. " + e.toString());
		} catch (IOException e) {
    		RaceLogger.logToCurrentWriter('E', InstrumentationAgent.className, null,					
    				"failed to save jsp produces class file to project directory. " + e.toString());
		}
    }
	/**
	 * Write process end time into .runstat file.
	 */
	private static void writeProcessEnd(String overheadReport) {
		// Appends the end stamp, the tracker's written class count and the package count when each
		// is positive, and then the overhead report. The hook calls it before draining the
		// tracker, so the count covers only the classes flushed by then.
		try {
			if(projectDir == null)
				return;
			Date d = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String stop_timestamp = formatter.format(d);
			String runstat = projectDir+File.separator+".runstat";									
			StringBuilder buf = new StringBuilder();
			buf.append("process ended");
			buf.append("=");
			buf.append(stop_timestamp);
			buf.append(CSide.lineSeparator);
			int valToReport = classTracker.getWrittenCount();
			if(valToReport > 0){
				buf.append("classes studied");
				buf.append("=");
				buf.append(valToReport);
				buf.append(CSide.lineSeparator);
			}
			if((valToReport = countPackagesStudied())>0){
				buf.append("packages studied");
				buf.append("=");
				buf.append(valToReport);
				buf.append(CSide.lineSeparator);
			}
			if(overheadReport!=null){
				buf.append(overheadReport).append(CSide.lineSeparator);
			}
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(runstat, true))) {
				bw.write(buf.toString());
			}
		} catch (IOException e) {
			RaceLogger.logToCurrentWriter('E', className, null,
					"failed to write process end to run.stat file : "+e.toString());
		}
	}
	/**
	 * Returns the summary that is written to the .access file.
	 */
	
	private static String getPpaSummary() {
		// Returns the text that Repository.formatPPA builds; the shutdown hook appends it to
		// .access when it is not null.
		return Repository.formatPPA();
	}
	/**
	 * This method writes the list to the named file in the project directory,
	 * entries separated by ';' and each followed by ",1".
	 * @param list
	 * @param fileName
	 */
	private void writeListFile(List<String> list, String fileName) {
		if(list==null || list.isEmpty())
			return;
		// Runs only from writeProjectFilters, which is called after projectDir has been set.
		File f = new File(projectDir+File.separator+fileName);
		try{
			StringBuilder sb= new StringBuilder();
			// ["a.b", "c"] gives "a.b,1;c,1". A null
			// or empty list writes no file, and write errors are ignored.
			boolean written = false;
			for(String str: list){
				if(written)
					sb.append(";");
				sb.append(str).append(",1");
				written = true;
			}
			SumUtil.writeLine(f, sb.toString());
		} catch(Exception e){}

	}
	private void writeProjectFilters() {
		// Copies the filters loaded from NEXT_RUN into the new project, using the same three file
		// names that loadProjectFilters reads. Nothing is written when no filters were loaded.
		if (null != projectFilters) {
			writeListFile(projectFilters.getExcludePatterns(), ".proj_dns");
			writeListFile(projectFilters.getIncludePatterns(),
					".proj_filter_in");
			writeListFile(projectFilters.getExcludedMethods(),
					".method_dns");
		}
	}
	/**
	 * Returns count of packages studied, reported in the .runstat file
	 * at the end of the process. Currently always 0.
	 * @return count as integer
	 */
	private static int countPackagesStudied(){
		return 0;
	}
	/**
	 * This method sends a license check-out request.
	 */
	public static void sendCoRequest() {
		// Does nothing when there is no comm thread or writer; a send failure is logged to the
		// buffered log.
		if(commThread!=null  && commThread.writer!=null){
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("pls_co");
				sb.append(",A,");
				NetworkMessage lsm = new 
					NetworkMessage(sb.toString());
				commThread.writer.sendMessage(lsm);
			} catch (IOException e){
				RaceLogger.logBuffered('E', className, null, e.toString());
			}
		}
	}
	
	/**
	 * Called from the shutdown hook. It appends the license user when one is configured and
	 * reports a missing writer only at info level.
	 */
	private static void sendCheckIn(){
		if(commThread!=null){
			if(commThread.writer!=null){
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("p_ls_ci");
					sb.append(",A,");
					if(null!=licenseUser)
						sb.append(licenseUser);
					NetworkMessage pls = new 
						NetworkMessage(sb.toString());
					commThread.writer.sendMessage(pls);
				} catch (IOException e){
					RaceLogger.logBuffered('E', className, null, e.toString());
				}
			} else if(SumUtil.isInfoEnabled()==true) 
				System.out.println("sendCheckInMsg: nma_writer is null, cannot sendCheckin Message");
		}
	}
	/**
	 * This method loads project specific filters from the given directory
	 * under a shared lock of its .lock file.
	 * @return loaded filters
	 */
	private static FilterConfig loadProjectFilters(String dir) {
		// Opens the lock file read-only when it already exists and read-write, which creates it,
		// otherwise. A shared lock over the whole range lets several readers proceed together. If
		// the channel cannot be opened, the filter files are still read without a lock, and
		// closing the channel also releases a lock left behind by a read failure.
		FilterConfig filterConfig = new FilterConfig();
		File lock = new File(dir + File.separator +".lock");
		String mode = "rw";
		if (lock.exists()) {
			mode = "r";
		}
		FileLock shLock = null;
		FileChannel channel = null;
		try {
			try {
				channel = new RandomAccessFile(lock, mode).getChannel();
			} catch (FileNotFoundException e) {
				System.err.println(e);
			} catch (SecurityException e) {
				System.err.println(e);
			}
			
			try {
				if(null!=channel)
					shLock = channel.lock(0L, Long.MAX_VALUE, true);
				filterConfig.setExcludePatterns(SumUtil
						.readEnabledEntries(dir,
								".proj_dns"));
				filterConfig.setExcludedMethods(SumUtil
						.readEnabledEntriesAlt(dir,
								".method_dns"));
				filterConfig.setIncludePatterns(SumUtil
						.readEnabledEntries(dir,
								".proj_filter_in"));
				if (null != shLock)
					shLock.release();
			} catch (Exception e) {
				System.err.println(e);
			}
			if (null != channel) {
				channel.close();
			}
		} catch (IOException ex) {
			System.err.println(ex);
		}
		return filterConfig;
	}

	/**
	 * Declared as an inner class so it can call instance methods of the agent such as
	 * applyLicenseState and copyChangedClasses, and it uses the static port, projectDir and
	 * license fields directly.
	 */
	class CommThread extends Thread{
		private Socket socket =  null;
		private ObjectInputStream input = null;
		/**
		 * Created once per thread. openStreams hands it each new output stream, and the finally
		 * block in run calls restoreState on it after each connection cycle.
		 */
		private PersistentState writer;
		/**
		 * Created lazily and refilled from .runstat before each batch of class copies.
		 */
		private Map<String, String> runStatProperties = null;
		
		CommThread(){
			this.setName("SUM4JTA communication");
			writer = new PersistentState();
            // Marked as a daemon so this thread does not keep the JVM alive.
            this.setDaemon(true);
		}
		private void connectSocket() {
			// Retries every five seconds after any failure until the socket is connected. Each
			// attempt creates a new Socket, and an interrupted sleep simply starts another
			// attempt.
			do {
				try {
					try {
						InetAddress host = InetAddress.getByName(HostConfig.getInstance().getHost());
						socket = new Socket();
						// Binding to null picks an ephemeral local address and port before
						// connecting to the configured host and port.
						socket.bind(null);
						InetSocketAddress adr = new InetSocketAddress(host, port);
						socket.connect(adr);
					} catch (UnknownHostException e) {
						if(SumUtil.isInfoEnabled()){
							System.out.println(e.toString());
							System.out.println("sleeping"); 
						}
						Thread.sleep(5000);
					} catch (IOException e) {
						if(SumUtil.isInfoEnabled()){
							System.out.println(e.toString());
							System.out.println("sleeping");
						}
						Thread.sleep(5000);	
					} catch (Exception e) {
						if(SumUtil.isInfoEnabled()){
							System.out.println(e.toString());
							System.out.println("sleeping");
						}
						Thread.sleep(5000);	
					}
				} catch (InterruptedException e) {
				}
			} while (!socket.isConnected());
			if(SumUtil.isInfoEnabled()) {
				System.out.println("Connection established!");
			}
		}
		
		private void openStreams() throws IOException {
			ObjectOutputStream output = new ObjectOutputStream(socket.getOutputStream());
			this.input = new ObjectInputStream(socket.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Rejects any class that isMessageClass does not allow. The
					// InvalidClassException is an IOException, so processMessages rethrows it and
					// run starts a new connection cycle.
					if (!isMessageClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "unexpected class in message stream");
					return super.resolveClass(desc);
				}
			};
			/**
			 * The ObjectInputStream constructor blocks until the peer's
			 * stream header has been read, so the output stream is created first.
			 */
			writer.writeState(output);
			RaceLogger.setWriter(this.writer);
		}
		
		private void sendHello() throws IOException {
			// Runs only after waitForProjectDir, so projectDir is set. The message has the form
			// "Hello PROJECT=<dir>,<user>,<gsaprt value>,<settings summary>", and the project
			// directory is then passed to CSide.ers.
			StringBuilder sb = new StringBuilder("Hello PROJECT="+ InstrumentationAgent.projectDir);
			sb.append(",").append(InstrumentationAgent.userName);
			sb.append(",").append(CSide.gsaprt());
			sb.append(",").append(CSide.getSettingsSummary());
			NetworkMessage nwm = new NetworkMessage(sb.toString());
			
			writer.sendMessage(nwm);
			CSide.ers(projectDir);			
		}
		
		private void processMessages() throws IOException, ClassNotFoundException {
			// Loops until reading fails. An IOException is logged and rethrown so run can close
			// the input and reconnect, and objects that are not a NetworkMessage are ignored.
			while(true) {
				try {
					boolean doReload=false;
					Object o = this.input.readObject();
					if (o instanceof NetworkMessage) {
						NetworkMessage nm = (NetworkMessage) o;
						String message = nm.getMessageContent();
						if(SumUtil.isInfoEnabled())
							RaceLogger.logToWriter(writer, 'I', className, null,
									"Message: "+message);
						// Both analysis switches update CSide, set analysisOff, which affects
						// later transforms and run stat entries, and then request a reload.
						if(message.equals("Analysis Off")) {
							message = "Turned analysis off successfully";
								CSide.ssa(false);
								RaceLogger.logToWriter(writer, 'I', null,null,message);
							analysisOff = true;
							doReload = true;
						} else if(message.equals("Analysis On")) {
							message = "Turned analysis on successfully";
								CSide.sat();
								CSide.ssa(true);
								RaceLogger.logToWriter(writer, 'I',null, null, message);
							analysisOff = false;
							doReload = true;
						} else if(message.equals("Threads Dump")) {
							dumpThreads();
						}else if(message.startsWith("findDeadLock")) {
							replyDeadLock();
						} else if(message.startsWith("findDL")){
							replyFindDL(message);
						} else if(message.startsWith("r_pls_co")){
							// The content starts one character after the prefix. "r_pls_co,5"
							// gives token 5 and licenseState 0. "r_pls_co,-1" or a non-numeric
							// token gives 1, and applyLicenseState then switches analysis off.
							String content[] = message.
									substring("r_pls_co".length()+1).split(",");
							if(content.length>0){
								int token = -1;
								try{
									token = Integer.valueOf(content[0]);
								} catch (NumberFormatException e){}
								if(token>-1)
									licenseState = 0;
								else
									licenseState = 1;
								applyLicenseState();
							}
							
						} else if(message.startsWith("TestExp")) {
							handleTestExp(message);
						}
						if(doReload){
							runReload();
						}
					}
				} catch (IOException e) {
					RaceLogger.logToWriter(writer,'E',className,null, e.toString());
					//--- connection has probably failed; the caller reconnects
					throw e;
				}
			}
		}
		/**
		 * Collects all threads with their monitors and synchronizers and writes them to
		 * tmpDir/threads_dump<millis>. The reply carries that path, or "Threads dump file not
		 * created" when the list is empty.
		 */
		private void dumpThreads() {
			try {
				ThreadMXBean tb = ManagementFactory.getThreadMXBean();
				ThreadInfo[] threads = tb.dumpAllThreads(true, true);
				List<String> dump = new ArrayList<String>(); 
				for(ThreadInfo t:threads){
					dump.add(formatThreadInfo(t));
				}				
				String tdName="Threads dump file not created";
				if(!dump.isEmpty()){
					String s = String.valueOf(System.currentTimeMillis());
					tdName = tmpDir+File.separator+"threads_dump"+s;
					SumUtil.writeLines(new File(tdName), dump);
					RaceLogger.logToCurrentWriter('I', null, null, "Thread dump is created in "+tdName);
				}
				if(commThread!=null && commThread.socket.isConnected()){
					try {
						commThread.writer.sendMessage(
								new NetworkMessage("ReplyThreadsDump"+projectDir+","+tdName));
						} catch (IOException e) {
							System.out.println("Failed to notify NodeManager about threads dump in file ="+tdName+" "+e.toString());
						}
				}
			} catch (SecurityException e) {
				RaceLogger.logToCurrentWriter('E',className, null, e.toString());
			} catch (Exception e2){
				RaceLogger.logToCurrentWriter('E',className, null, e2.toString());
			}
		}
			
		/**
		 * The reply has the form "ReplyfindDL,<projectDir>,<true|false>,<ui or empty>". For
		 * example, the request "findDL,ui" with settings loaded gives "ReplyfindDL,<dir>,true,ui".
		 */
		private void replyFindDL(String data){
			try {
				boolean loadedSettings = CSide.isSettingsLoaded();
				if(commThread!=null && commThread.socket.isConnected()){
					String ts = "";
					if(loadedSettings){
						ts = "true";
					} else{
						ts = "false";
					}
					String uiReq = "";
					if(data.endsWith(",ui")){
						uiReq = "ui";
					}
					NetworkMessage nwm = new NetworkMessage("ReplyfindDL,"
					+projectDir+","+ts+","+uiReq);
					commThread.writer.sendMessage(nwm);
				}
			} catch (Exception e) {
				RaceLogger.logToCurrentWriter('E',className,null, e.toString());
			}			
		}
		private void replyDeadLock() {
			try {
				// With one string, only the two known texts are forwarded. With two strings they
				// are sent in reverse order, second then first, after the project directory.
				String [] dls = CSide.getLoadedStrings();
				if(commThread!=null && commThread.socket.isConnected()){
					try {
						NetworkMessage nwm=null;
						if(dls.length==1){
							if(dls[0].equals("Deadlock not found") ||
									dls[0].equals("Deadlock found. Retry request to get more information."))
								nwm = new NetworkMessage("ReplyFindDeadLock"+projectDir+","+dls[0]);
							else{
								RaceLogger.logToCurrentWriter('E',className,null, 
										"unexpected return value "+dls[0]+" of findDeadlocks");
							}
						} else if(dls.length==2){
							nwm = new NetworkMessage("ReplyFindDeadLock"+projectDir+","+dls[1]+","+dls[0]);
						}
						commThread.writer.sendMessage(nwm);
					} catch (IOException e) {
						System.out.println("Failed to send to NodeManager results of deadlock check. "+e.toString());
					}
				}
				
			} catch (Exception e){
				RaceLogger.logToCurrentWriter('E', className, null, e.toString());
			}
		}
		/**
		 * Method converts information about a thread to a string: name, id, state,
		 * lock and owner, stack trace with held monitors and locked synchronizers.
		 * @param threadInfo - instance of ThreadInfo class containing the info to process
		 * @return printable string for the thread info.
		 */
		private String formatThreadInfo(ThreadInfo threadInfo){			
			// Builds a jstack-like block: a header with name, id, state and lock details, one "at"
			// line per frame, and the lock the thread waits on shown under the top frame only when
			// it is BLOCKED, WAITING or TIMED_WAITING.
			StringBuilder s = new StringBuilder();
			/**
			 * current stack depth
			 */
			int topMost ;
			s.append("\"" ).append(threadInfo.getThreadName()).append("\"");
			s.append(" Id=").append(threadInfo.getThreadId());
			s.append(" "+threadInfo.getThreadState());
			if(threadInfo.getLockName()!=null){
				s.append(" on " + threadInfo.getLockName());	
			}
			if(threadInfo.getLockOwnerName()!=null){
				s.append(" owned by \""+threadInfo.getLockOwnerName()+"\"");
				s.append(" Id="+threadInfo.getLockOwnerId());
			}
			if(threadInfo.isSuspended())
				s.append(" (suspended)");
			if(threadInfo.isInNative())
				s.append(" (in native)");
			s.append('\n');
			for(topMost=0; topMost<threadInfo.getStackTrace().length; topMost++){
				StackTraceElement ste = threadInfo.getStackTrace()[topMost];
				s.append("\tat "+ste.toString());
				s.append('\n');
				if(topMost==0 && threadInfo.getLockInfo()!=null){					
					Thread.State threadState = threadInfo.getThreadState();
					if(threadState == Thread.State.BLOCKED){
						s.append("\t-  blocked on "+threadInfo.getLockInfo());
						s.append('\n');
					} else if(threadState == Thread.State.WAITING){
						s.append("\t-  waiting on "+threadInfo.getLockInfo());
						s.append('\n');
					} else if(threadState == Thread.State.TIMED_WAITING){
						s.append("\t-  waiting on "+threadInfo.getLockInfo());
						s.append('\n');
					}
				}
				// Each held monitor is printed under the frame whose depth equals its locked stack
				// depth.
				for(MonitorInfo mi: threadInfo.getLockedMonitors()){
					if(mi.getLockedStackDepth()==topMost){
						s.append("\t-  locked "+mi);
						s.append('\n');
					}
				}
			}
			if(topMost < threadInfo.getStackTrace().length){
				s.append("\t...");
				s.append('\n');
			}
			// Ownable synchronizers are not tied to a frame, so they are listed after the stack
			// with their count.
			LockInfo[] locks = threadInfo.getLockedSynchronizers();
			if(locks.length>0){
				s.append("\n\tNumber of locked synchronizers = "+locks.length);
				s.append('\n');
				for(LockInfo li: locks){
					s.append("\t- "+li);
					s.append('\n');
				}
			}
			s.append('\n');
			return s.toString();
		}	
		/**
		 * Needs reload to be enabled. It copies class files that are missing from the project
		 * directory and then runs reload.jar in a child JVM with the project base, project name,
		 * lib directory and start options as arguments, using the temporary directory as working
		 * directory. The result is true only when the child exits with 0.
		 */
		private boolean runReload(){
			boolean done=false;
			if(!reloadEnabled){
				RaceLogger.logToWriter(writer, 'I',null, "reload", 
						"Reload is not enabled. Use 'jtar' - script ( it runs slower due to -Xdebug ) instead of 'jta' to enable reload.");
				return done;
			}
			Process process;
			InputStream is=null;
			try{
				String bs;
				// Removes one trailing separator, so "/se/" becomes "/se".
				if(classpathDir.endsWith(File.separator))
					bs = classpathDir.substring(0, classpathDir.length()-1);
				else
					bs = classpathDir;
				if (false == copyChangedClasses(bs+File.separator+projectName)) {
					RaceLogger.logToWriter(writer, 'E',className, "reload",
							"Failed to copy class files to project folder");
					return done;
				}
				final String[] cmd = {InstrumentationAgent.javaExecutable, 
						"-jar",new File(InstrumentationAgent.libDir, "reload.jar").getPath(),
						bs, projectName,
						libDir,
						Main.startOptions};
				ProcessBuilder pb = new ProcessBuilder(cmd);
				File workingDir = new File(System.getProperty("java.io.tmpdir"));
				pb.directory(workingDir);
				pb.redirectErrorStream(true);
				process = pb.start();
				is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
				// The child's output, its error stream merged in, is read to the end before waitFor, so
				// it cannot block on a full pipe; each line is logged.
				while ((line = br.readLine()) != null) {
					RaceLogger.logToWriter(commThread.writer,'I',null,"reload",line);
				}
				done = process.waitFor()==0;				
			} catch (Exception e){
				RaceLogger.logToWriter(commThread.writer, 'E', className, "reload", e.toString());
			} finally{
				try{
					if (null != is)
						is.close();
				} catch(Exception e){}
			}
			return done;
		}
		private void waitForProjectDir(){
			// Waits on this thread's own monitor, which transform notifies after setting
			// projectDir. The loop checks the field again after every wakeup or interrupt.
			synchronized (this) {
				while(projectDir==null){
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		public void run() {
            // Repeats the cycle of connecting, opening streams, waiting for the directory, saying
            // hello and serving messages until the shutdown hook sets shutdownDone. Failures are
            // logged only at info level, and the finally block closes the input and restores the
            // writer before the next attempt.
            while (shutdownDone==false) {
				try {
					connectSocket();
					openStreams();
					waitForProjectDir();
					sendHello();
					processMessages();
				} catch(ClassNotFoundException e)
            	{
        			if(SumUtil.isInfoEnabled() == true) 
    					RaceLogger.logToWriter(commThread.writer, 'I',className,null,e.toString());
            	}catch (UnknownHostException unknown) {
        			if(SumUtil.isInfoEnabled() == true) 
    					RaceLogger.logToWriter(commThread.writer,'I',className,null,  unknown.toString());
				} catch (IOException ioException) {
					if(SumUtil.isInfoEnabled() == true) 
    					RaceLogger.logToWriter(commThread.writer,'I',className,null, ioException.toString() + " " + ioException.getMessage());
				} catch (Exception e) {
					if(SumUtil.isInfoEnabled() == true) 
    					RaceLogger.logToWriter(commThread.writer, 'I',className,null, e.toString());
				} finally {
					try {
						if (this.input != null) this.input.close();
						if (this.writer != null) this.writer.restoreState();
					} catch (Exception e) {}
				}
            }
		}	
/**
 * Reads named file and adds to names each not empty line that contains a '.'
 * and does not end with package-info.java. Lines without a package are logged.
 * @param file to read in
 * @param names collection to be modified  
 * @return  true if reading has been completed, false otherwise.
 */
private boolean readPackageList(File file,
			List<String> names) {
		// For example "com.x.A" is added, "A" is logged as having no package, and
		// "com/x/package-info.java" is skipped. A read failure returns false, and
		// copyChangedClasses ignores that result.
		boolean result=true;

		BufferedReader fr;
		try {
			String line;
			fr = new BufferedReader (new FileReader(file));
			while ((line=fr.readLine())!=null){
				line = line.trim();
				if(!line.isEmpty()){
					if(!line.contains("."))
						RaceLogger.logBuffered('I', className,"psxf", 
								"Package name (default) is missing = "+line);
					else{
						if(!line.endsWith("package-info.java"))
							names.add(line);
					}
				}
			}
			fr.close();
		} catch (IOException e) {
			result = false;
		} 
		
		return result;
	}
	
	private boolean copyChangedClasses(String projectFullPath){
		// Gathers class names from the package list files and sum_env.xml, reads .runstat, and
		// copies each class whose .class file is missing under the project. It returns false when
		// no names were found or .runstat cannot be read; failures of single copies are only
		// logged.
		boolean allWritten=true;
		ArrayList<String> scl = new ArrayList<String>();
		FilenameFilter fiFilter = AgentConstants.packageListFilter;
		File[] listFiles = new File(projectFullPath).listFiles(fiFilter);
		if(listFiles != null && listFiles.length >0) {
			for(File f:listFiles) {
				if(f.exists()) {
					readPackageList(f, scl);
				}
			}

		}
		File pf = new File(projectFullPath+File.separator+"sum_env.xml");
		if(pf.exists()){
			readXmlClassNames(pf,scl);
		}
		if(!scl.isEmpty()){
			
			boolean readRunstat=false;
			
			if(null==runStatProperties){
				runStatProperties=new HashMap<String, String>();
				readRunstat = readRunStat(projectFullPath+File.separator+".runstat");
			} else {
				runStatProperties.clear();
				readRunstat = readRunStat(projectFullPath+File.separator+
					".runstat");
			}
			if(readRunstat){
				for(String cName:scl){
					// A dotted name maps to a path, for example "com.x.A" to
					// "<project>/com/x/A.class".
					String fs = projectFullPath + File.separator
							+ cName.replace('.', File.separatorChar)
							+ ".class";
					File classFile = new File(fs);
					if(!classFile.exists()){
						if(!copyClass(cName.replace('/', '.'), 
							projectFullPath)) {
							RaceLogger.logBuffered('E', className, "before reload",
									"failed to copy class "+ cName);
						}
					}
				}
			} else{
				allWritten=false;
				RaceLogger.logBuffered('E', className, "before reload",
						"Failed to read run stat file");
			}
		} else {
			allWritten = false;
			RaceLogger.logBuffered('I', className, "before reload",
					"No classes will be copied to project: list is empty");
		}
		return allWritten;
	}
	private boolean readRunStat(String runStatFile){
		// Splits each line at '='. A value that itself contains '=' is kept whole, so
		// "jvm_input_args=-Da=b" stores "-Da=b". Lines without '=' are skipped, and because the
		// file is appended to, a later duplicate key overwrites an earlier one.
		boolean done= false;
		//project_dir+.runstat
		File statFile = new File(runStatFile);			
		if(statFile.exists() && statFile.isFile()){
			Scanner scanner;
			try {
				scanner = new Scanner(statFile);
				while(scanner.hasNext()) {
					String str = scanner.nextLine();
					String [] kv = str.split("=");
					if(2==kv.length){
						runStatProperties.put(kv[0], kv[1]);
					} else if (kv.length>2){
						runStatProperties.put(kv[0], 
								str.substring(kv[0].length()+1));
					}
				}
				scanner.close();
				done = true;
			} catch (Exception e) {
				RaceLogger.logBuffered('E',className,null, e.toString());
			}
		} else {
			RaceLogger.logBuffered('E', className,null,"not found runstat file");
		}

		return done;
	}
	protected boolean copyClass(String className, String projectFullPath) {
		// Takes class_path, working_dir, extra_jars and boot_class_path from the stored run stat
		// values. The class path is split on the platform path separator, and keys missing from
		// the file come back as null.
		String classpathDecl = runStatProperties.get("class_path");
		String workingDir = runStatProperties.get("working_dir");
		return SumUtil.extractClass(projectFullPath, className,
				classpathDecl.split(File.pathSeparator), workingDir,
				runStatProperties.get("extra_jars"),
				runStatProperties.get("boot_class_path"),
				false);

	}
	/**
	 * Reads xml file with class name and puts names into provided list.
	 * @param f - instance of File 
	 * @param scl - instance of ArrayList<String> to hold names.
	 */
	private void readXmlClassNames(File f, ArrayList<String> scl) {
		// Works by plain string splitting, not XML parsing.
		// "<xClasses><Name>a.B</Name><Name>c.D</Name></xClasses>" adds "a.B" and "c.D", and names
		// already in the list are skipped.
		String xClasses = FileText.readText(f).trim();
		if(!xClasses.isEmpty()){
			if(xClasses.contains("<xClasses>")){
				String[] cNames = xClasses.split("</Name>");
				for(String s:cNames){
					String[] parts = s.split("<Name>");
					if((parts.length)> 1 && !scl.contains(parts[1]))
						scl.add(parts[1]);
				}
			}
		}
	}
	private void handleTestExp(String spec){
		// Passes the whole message to CSide.sse and then confirms to the peer when the socket is
		// connected.
		CSide.sse(spec);
		if(commThread!=null && commThread.socket.isConnected()){
			try {
				commThread.writer.sendMessage(
						new NetworkMessage("ReplyTest_Exp"+"switching to BB "+projectDir));
			} catch (IOException e) {
				if(SumUtil.isInfoEnabled()){
					System.out.println("Failed to reply to NodeManager with ReplyTest_Exp "+e.toString());
				}
			}
		}
	}

}
	static {
		config = SumConfig.getInstance();
		LicenseChecker licenseChecker = LicenseChecker.getInstance();
		
		licenseState = licenseChecker.getStatus();
		// "5000, 6000" gives port 5000. An empty setting keeps -1, and so no comm thread is
		// started.
		String portVal = config.getServerSetting("PORT").trim(); 
		if(!portVal.isEmpty()){
			try {
				port = Integer.valueOf(portVal.split(",")[0].trim());
			} catch(Exception e){
				port = -1;
			}
		}
		CSide.setProductionMode(licenseChecker.isStandaloneDomain());
		// When NEXT_RUN names an existing directory, its filters supply the project exclusion
		// list, the method exclusion filter given to Repository, and the include filters.
		// Otherwise all three stay null, and the include check then falls to SumUtil's handling of
		// a null list.
		String nextRunDir = config.getCommonSetting("NEXT_RUN");
		if (!nextRunDir.isEmpty()) {
			File f = new File(nextRunDir);
			if(f.exists() && f.isDirectory()) {
				projectFilters = loadProjectFilters(nextRunDir);
				projectDnsList  = projectFilters.getExcludePatterns();
				Repository.setMethodDnsFilter(projectFilters.getExcludedMethods());
				includeFilters = projectFilters.getIncludePatterns();
			} else{
				projectFilters = null;
				projectDnsList  = null;
				includeFilters = null;
			}
		} else{
			projectFilters = null;
			projectDnsList  = null;
			includeFilters = null;
		}
			
		// A separator is added when missing so the project name can be appended directly, for
		// example "/se" becomes "/se/".
		StringBuilder sb = new StringBuilder(config.getCommonSetting("SE_CLASSPATH"));
		if(!sb.toString().endsWith(File.separator))
			sb.append(File.separator);
		classpathDir = sb.toString();
		/*
		 * if the start options is set to not '1'
		 * the instrumentation is switched off. For
		 * obtaining statistics we must use start option 2 - profiling 
		 */
		boolean turnAnalysisOn = false; 
		String ao = config.getCommonSetting("AGENT_START_OPTION");
		// A missing start option throws from the static initializer, which the JVM reports as an
		// ExceptionInInitializerError, so the class cannot be used.
		if(ao.isEmpty()){
			String errtext = "RaceCatcher: not found key AGENT_START_OPTION "+
					"or there is no value for the key in Sum.cfg configuration file. Repair installation";
			System.err.println(errtext);
			throw new RuntimeException(errtext);
		}
		// "2,p" gives mode 2 with profiling requested, "1,x" gives mode 1 without it, and "1"
		// alone gives mode 1. A non-numeric mode throws NumberFormatException and fails
		// initialization.
		if(ao.contains(",")){
			String []parts = ao.split(","); 
			agentMode= Byte.valueOf(parts[0]);
			if(parts[1].equalsIgnoreCase("p"))
				profileOption = true;
			else
				profileOption = false;
		} else{
			agentMode = Byte.valueOf(ao);
			profileOption = false;
		}
		switch (agentMode) {
		case 1: {
			turnAnalysisOn = true;
			profileMode = false;
			break;
		}
		case 2: {
			profileMode = true;
			break;
		}
		default: {
			profileMode = false;
		}
		}
		
		if (turnAnalysisOn) {
			CSide.sat();
		}
		String strAllowedThreads = config.getCommonSetting("p_cnt");
		int i=-1;
		if(!strAllowedThreads.isEmpty()){
			try {
				i = Integer.valueOf(strAllowedThreads);
			} catch(NumberFormatException e) {
				//Nothing to do here. we already have -1;
			}
		}
		// An empty or non-numeric p_cnt leaves i at -1, and a literal -1 does too, so all of these
		// give a null process count.
		processCount = (i==-1)?null:i;
		/**
		 * key "vt" holds the two comma-separated thresholds.
		 */
		String thresholdSetting= config.getCommonSetting("vt");
		if(!thresholdSetting.isEmpty()){
			String[] parts = thresholdSetting.split(",");
			// For example "0.01,0.05" sets both thresholds; a single value is ignored because
			// fewer than two parts remain.
			if(parts.length>1){
				try{
					thresholds[0] = Double.valueOf(parts[0]);
					thresholds[1] = Double.valueOf(parts[1]);
				} catch (NumberFormatException e){
					// nothing to do - defaults are applied below
				}
			}
		}
		// Both zero means unset, unparsable or a single value, and the defaults 0.02 and 0.04 apply.
		if(thresholds[0]==0&&thresholds[1]==0){
			thresholds[0]=0.02;
			thresholds[1]=0.04;
		}
		// Startup configuration passes null as the last argument, and configureForClass later
		// repeats the call with Boolean.TRUE for skip-listed main classes.
		CSide.configure(turnAnalysisOn, profileMode, profileOption, processCount, thresholds, null);
		if(SumUtil.isInfoEnabled())
			RaceLogger.logBuffered('I', className, null,"JVM start time = "+jvmStartTime);
		// Builds "<java.home>/bin/java", the executable that runReload starts.
		StringBuilder builder = new StringBuilder();
		builder.append(System.getProperty("java.home"));
		builder.append(File.separator).append("bin").append(File.separator);
		builder.append("java");
		javaExecutable = builder.toString();
		libDir = config.getCommonSetting("LIB");
		// Flushes the tracker every two seconds, but only once projectDir is set, so classes
		// tracked earlier wait in the buffer.
		processorThread = new Thread("SUM4JTA sumxcl processor") {
			@Override
			public void run() {
				while (true) {
					if(null!=projectDir){
						classTracker.isActiveBufferEmpty();
						classTracker.flush();
					}
					try {
						sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		processorThread.setDaemon(true);
		processorThread.start();

		// Runs in a fixed order: it writes the end of run, drains the tracker in 100 ms steps
		// until its active buffer reports empty, sends the check-in, and flushes CSide. It then
		// writes either the .pro profile or the access summary, and finally sets shutdownDone so
		// the comm thread loop can end. Every Exception and Error is swallowed.
		final Thread shutdownHook = new Thread("SUM4JTA shutdown hook") {
			public void run() {
				try {
					if (SumUtil.isInfoEnabled() == true) {
						RaceLogger.logToCurrentWriter('I', className, null,
								"shutdown hook started running time = "
										+ CSide.getElapsedTime());
					}
					String overheadReport = CSide
							.getOverheadReport(jvmStartTime);
					InstrumentationAgent.writeProcessEnd(overheadReport);
	
					/* Wait till all classes are processed and written to log */
					boolean done = false;
					if(null!=projectDir){
						while (!done) {
							classTracker.isActiveBufferEmpty();
							classTracker.flush();
							try { Thread.sleep(100); } catch (InterruptedException e) { }
							done = classTracker.isActiveBufferEmpty();
						}
					}
					sendCheckIn();
	
					finishCSide();
	
					if (getProfileMode()) {
						// The profile file name is the stripped base path plus ".pro", and the
						// current nanoTime is passed in to compute the duration.
						CSide.recordDuration(CSide.writeProfile(
								profilePath+".pro", 
								System.nanoTime()));
					} else {
						String str = InstrumentationAgent
								.getPpaSummary();
						if (null != str) {
							InstrumentationAgent.writeAccessFile(str);
						}
						if (SumUtil.isInfoEnabled() == true) {	
							RaceLogger.logToCurrentWriter('I', null, null,
									"not logging profile info");
						}
					}
					shutdownDone= true;
					if (SumUtil.isInfoEnabled() == true) {
						RaceLogger.logToCurrentWriter('I', null,null,
								"shutdown hook finished");
					}
				} catch (Exception e){
				} catch(Error e){}
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		// These finals are assigned last, after the threads and hook are set up; they are read
		// later, for example in sendHello, dumpThreads and sendCheckIn.
		userName = System.getProperty("user.name");
		tmpDir = System.getProperty("java.io.tmpdir");
		licenseUser =  config.getServerSetting("LICENSE_SRV_IUSER");
	}
 }
