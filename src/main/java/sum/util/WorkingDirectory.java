/*
 * Returns the canonical path of the process's current directory, or "" when it cannot be resolved.
 */
package sum.util;

import java.io.File;

public class WorkingDirectory {

	public static String getWorkingDirectory() {

		String result = "";

		try {
			File currentDir = new File(".");
			result = currentDir.getCanonicalPath();

		} catch (Exception e) {
			
			result = "";
		}

		return result;

	}
}
