package sum.jli.instrumentor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Test side: the small programs of the tests (package app, outside the agent's excluded prefixes),
 * their settings and the JVMs that run them with -javaagent, whose premain is AgentRun's.
 */
final class Programs {

	private Programs() {
	}

	/** Compiles the sources (each a whole compilation unit of package app) into dir/classes. */
	static File compile(File dir, String... sources) throws IOException {
		File src = new File(dir, "src/app");
		File classes = new File(dir, "classes");
		src.mkdirs();
		classes.mkdirs();
		List<String> args = new ArrayList<>(List.of("-d", classes.getPath()));
		for (String s : sources) {
			String name = s.replaceAll("(?s).*?public class (\\w+).*", "$1");
			File f = new File(src, name + ".java");
			Files.writeString(f.toPath(), s);
			args.add(f.getPath());
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
		return classes;
	}

	/**
	 * Writes dir/config/Sum.cfg: the lines given, then the project folders under dir/projects and
	 * LIB dir/lib. Returns dir, the SUMDIR of a run.
	 */
	static File settings(File dir, String... lines) throws IOException {
		new File(dir, "config").mkdirs();
		StringBuilder sb = new StringBuilder();
		for (String l : lines) {
			sb.append(l).append('\n');
		}
		sb.append("COMMON/SE_CLASSPATH=").append(new File(dir, "projects").getPath()).append('\n');
		sb.append("COMMON/LIB=").append(new File(dir, "lib").getPath()).append('\n');
		sb.append("SRV/HOST=127.0.0.1\n");
		sb.append("SRV/LICENSE_SRV_IUSER=tester\n");
		Files.writeString(new File(dir, "config/Sum.cfg").toPath(), sb.toString());
		return dir;
	}

	/** Starts a JVM that runs main of the class with the agent, with sumDir as SUMDIR. */
	static Process start(File sumDir, File classes, String mainClass) throws IOException {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File jar = new File(classes.getParentFile(), "agent.jar");
		if (!jar.exists()) {
			Manifest m = new Manifest();
			m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			m.getMainAttributes().putValue("Premain-Class", AgentRun.class.getName());
			new JarOutputStream(new FileOutputStream(jar), m).close();
		}
		ProcessBuilder pb = new ProcessBuilder(java, "-DSUMDIR=" + sumDir.getPath(), "-javaagent:" + jar.getPath(),
				"-cp", classes.getPath() + File.pathSeparator + cp, mainClass);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(sumDir, "run.out"));
		return pb.start();
	}

	/** The project folder <SE_CLASSPATH>/<main>_<timestamp>_<pid> of the run of sumDir. */
	static File projectFolder(File sumDir, String mainClass) {
		File[] dirs = new File(sumDir, "projects").listFiles((d, n) -> n.startsWith(mainClass + "_"));
		assertNotNull(dirs, "no project folder");
		assertEquals(1, dirs.length);
		return dirs[0];
	}

	/** The file's text once it exists and is not empty, or null after the given seconds. */
	static String await(File f, int seconds) throws Exception {
		for (int i = 0; f.length() == 0; i++) {
			if (i >= seconds * 10) {
				return null;
			}
			Thread.sleep(100);
		}
		return Files.readString(f.toPath());
	}
}
