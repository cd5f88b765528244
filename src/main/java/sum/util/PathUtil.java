package sum.util;

import java.io.File;

public class PathUtil {

	/**
	 * Drops "." and "a/.." parts and doubled separators; "/p/./x/../a.rol" gives "/p/a.rol".
	 */
	public static String normalize(String path) {
		return new File(path).toPath().normalize().toString();
	}

	/**
	 * The lock file that guards a report file: the report's path with ".lock" added.
	 */
	public static String lockFilePath(String reportPath) {
		return normalize(reportPath) + ".lock";
	}
}
