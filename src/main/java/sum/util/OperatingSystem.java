/*
 * Tells the platform from the start of the os.name system property; the prefix tests are
 * case-sensitive and read the property on each call.
 */
package sum.util;

public class OperatingSystem {

	public static String getName() {
		return System.getProperty("os.name");
	}

	public static boolean isWindows() {
		return getName().startsWith("Windows");
	}

	public static boolean isMac() {
		return getName().startsWith("Mac");
	}

	public static boolean isLinux() {
		return getName().startsWith("Linux");
	}
}
