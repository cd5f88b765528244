package sum.util;

import java.io.FilenameFilter;

public class AgentConstants {

	/**
	 * Entry and name/flag separators (regular expressions) of the filter files, as
	 * InstrumentationAgent.writeListFile writes them: "a.B,1;c.D,0".
	 */
	public static final String[] ENTRY_SEPARATORS = { ";", "," };

	/**
	 * The same for .method_dns, whose names "m(Ljava/lang/String;)V,a/B" hold ';' and ',' themselves:
	 * an entry ends at the ';' after its flag, and the flag follows the last ','.
	 */
	public static final String[] ALT_ENTRY_SEPARATORS = { "(?<=,[01]);", ",(?=[^,]*$)" };

	/** Reference parameter types that need no tracking, each between one delimiter on either side. */
	public static final String[] SPECIAL_PARAMS = { "(Ljava/lang/String;)" };

	/** Source file names whose members are never reported. */
	public static final String[] EXCLUDED_NAMES = {};

	/** Main classes that reconfigure CSide when they are met. */
	public static final String[] skipList = {};

	/** Internal name prefixes of classes that are never instrumented: the JDK's and the agent's own. */
	public static final String[] excludedPrefixes = { "java/", "javax/", "jdk/", "sun/", "com/sun/",
			"org/xml/", "org/w3c/", "org/ietf/", "org/jcp/", "netscape/",
			"sum/", "org/objectweb/asm/", "org/glassfish/", "jakarta/", "org/jvnet/" };

	/** The lists of changed classes in a project folder, one class name a line. */
	public static final FilenameFilter packageListFilter = (dir, name) -> name.endsWith(".pkglist");

	// Hidden values: kept empty here, so they decode nothing.
	public static final char[] TEST_KEY = {};

	public static char[] getDefaultKeyChars() {
		return new char[0];
	}

	public static int getShift() {
		return 0;
	}
}
