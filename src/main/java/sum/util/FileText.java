package sum.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileText {

	/**
	 * The whole file as text, or "" when it is missing or cannot be read.
	 */
	public static String readText(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			return "";
		}
	}
}
