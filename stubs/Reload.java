/*
 * Stand-in for reload.jar, a helper program of the product that is not part of this repository.
 * The agent starts it after "Analysis Off" or "Analysis On" as
 *   java -jar <LIB>/reload.jar <dir> <project> <lib> <start option>
 * It prints the arguments it was given and the classes it finds in the project folder
 * <dir>/<project>, and exits 0.
 *
 * Build into <LIB>: javac -d target/reload stubs/Reload.java
 *                   jar cfe target/lib/reload.jar Reload -C target/reload .
 */

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class Reload {

	public static void main(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			System.out.println("arg " + i + ": " + args[i]);
		}
		if (args.length < 2) {
			return;
		}
		Path project = Paths.get(args[0], args[1]);
		if (!Files.isDirectory(project)) {
			System.out.println("no project folder " + project);
			return;
		}
		try (Stream<Path> files = Files.walk(project)) {
			files.filter(f -> f.toString().endsWith(".class")).sorted().forEach(f -> {
				String name = project.relativize(f).toString();
				name = name.substring(0, name.length() - ".class".length());
				System.out.println("class " + name.replace(java.io.File.separatorChar, '.'));
			});
		}
	}
}
