/*
 * Compiles seven small programs, held here as source strings, once; then runs each one under the
 * agent in a JVM of its own. It checks the files the agent leaves in the program's project folder:
 * race reports (.rol), deadlock reports (.dlk), profiles (.pro), and the run status and access
 * summary written at shutdown. Each test gives run or Programs.settings its own folder name under
 * the shared temp dir, so the SUMDIR folders of the tests stay apart. The compiled classes must
 * exist before any test runs.
 */
package sum.jli.instrumentor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's jobs end to end: each program runs in a JVM of its own with -javaagent, behind the
 * licence (AgentRun's premain sets the licence state), with settings of its own.
 */
class AgentJobsTest {

	/** Thread B runs through an anonymous class; count and seen are written after the lock. */
	static final String RACY = "package app;\n"
			+ "public class Racy implements Runnable {\n"
			+ "	final Object mon = new Object();\n"
			+ "	int guarded, count, seen;\n"
			+ "	public void run() {\n"
			+ "		for (int i = 0; i < 5; i++) {\n"
			+ "			synchronized (mon) { guarded++; }\n"
			+ "			count++; seen++;\n"
			+ "			try { Thread.sleep(50); } catch (InterruptedException e) { }\n"
			+ "		}\n"
			+ "	}\n"
			+ "	public static void main(String[] args) throws Exception {\n"
			+ "		Racy r = new Racy();\n"
			+ "		Thread a = new Thread(r, \"A\"), b = new Thread(new Runnable() { public void run() { r.run(); } }, \"B\");\n"
			+ "		a.start(); b.start(); a.join(); b.join();\n"
			+ "		System.out.println(\"count=\" + r.count);\n"
			+ "	}\n"
			+ "}\n";

	/**
	 * GUARDED is RACY with the class renamed and the count and seen writes moved inside the same
	 * monitor as guarded, so every field write happens under mon. The replace targets must match
	 * RACY's text exactly; otherwise String.replace leaves the writes unguarded.
	 */
	static final String GUARDED = RACY.replace("Racy", "Guarded")
			.replace("count++; seen++;", "synchronized (mon) { count++; seen++; }");

	/** Two threads write an element of a long[] field; Rows writes a row of an int[][] one. */
	static final String TOTALS = "package app;\n"
			+ "public class Totals implements Runnable {\n"
			+ "	long[] totals = new long[1];\n"
			+ "	public void run() {\n"
			+ "		for (int i = 0; i < 5; i++) {\n"
			+ "			totals[0] = i;\n"
			+ "			try { Thread.sleep(50); } catch (InterruptedException e) { }\n"
			+ "		}\n"
			+ "	}\n"
			+ "	public static void main(String[] args) throws Exception {\n"
			+ "		Totals r = new Totals();\n"
			+ "		Thread a = new Thread(r, \"A\"), b = new Thread(r, \"B\");\n"
			+ "		a.start(); b.start(); a.join(); b.join();\n"
			+ "	}\n"
			+ "}\n";

	/**
	 * The class and field are renamed, and each write stores a new int[i] into rows[0]. The race
	 * is then on a reference element of an int[][] rather than a long element, and the reported
	 * field, rows, is the lower-cased class name.
	 */
	static final String ROWS = TOTALS.replace("Totals", "Rows").replace("long[] totals = new long[1]", "int[][] rows = new int[1][]")
			.replace("totals[0] = i", "rows[0] = new int[i]");

	/** A second pair of threads deadlocks once the file "go" appears in SUMDIR. */
	static final String DEADLY = "package app;\n"
			+ "public class Deadly implements Runnable {\n"
			+ "	static final Object a = new Object(), b = new Object(), c = new Object(), d = new Object();\n"
			+ "	final Object first, second;\n"
			+ "	Deadly(Object first, Object second) { this.first = first; this.second = second; }\n"
			+ "	public void run() {\n"
			+ "		synchronized (first) {\n"
			+ "			try { Thread.sleep(300); } catch (InterruptedException e) { }\n"
			+ "			synchronized (second) { System.out.println(\"no deadlock\"); }\n"
			+ "		}\n"
			+ "	}\n"
			+ "	public static void main(String[] args) throws Exception {\n"
			+ "		Thread t1 = new Thread(new Deadly(a, b), \"left\"), t2 = new Thread(new Deadly(b, a), \"right\");\n"
			+ "		t1.start(); t2.start();\n"
			+ "		while (!new java.io.File(System.getProperty(\"SUMDIR\"), \"go\").exists()) Thread.sleep(100);\n"
			+ "		new Thread(new Deadly(c, d), \"up\").start(); new Thread(new Deadly(d, c), \"down\").start();\n"
			+ "		t1.join();\n"
			+ "	}\n"
			+ "}\n";

	/**
	 * twice is called for i = 0, 1 and 2, so the profile must show 3 executions of twice and 1 of
	 * main; the printed sum is 0 + 2 + 4 = 6.
	 */
	static final String COUNTED = "package app;\n"
			+ "public class Counted {\n"
			+ "	static int twice(int n) { return 2 * n; }\n"
			+ "	public static void main(String[] args) {\n"
			+ "		int s = 0;\n"
			+ "		for (int i = 0; i < 3; i++) s += twice(i);\n"
			+ "		System.out.println(s);\n"
			+ "	}\n"
			+ "}\n";

	/**
	 * Runs on one thread: add and then reset on the same object. It is used where only the agent's
	 * start-up and shutdown output matter.
	 */
	static final String SHARED = "package app;\n"
			+ "public class Shared {\n"
			+ "	int count;\n"
			+ "	void add() { count++; }\n"
			+ "	void reset() { count = 0; }\n"
			+ "	public static void main(String[] args) {\n"
			+ "		Shared s = new Shared();\n"
			+ "		s.add(); s.reset();\n"
			+ "	}\n"
			+ "}\n";

	/**
	 * The field is static, so JUnit makes one temp dir for the whole class, shared by compile and
	 * every test.
	 */
	@TempDir
	static File dir;

	/**
	 * Output folder of the compiled programs; it is set once in compile and passed to every
	 * started JVM.
	 */
	static File classes;

	@BeforeAll
	static void compile() throws Exception {
		// All seven sources compile in one call before any test, so a compile error fails the
		// whole class.
		classes = Programs.compile(dir, RACY, GUARDED, TOTALS, ROWS, DEADLY, COUNTED, SHARED);
	}

	/** Runs main of the class in a JVM of its own with the settings given; returns its SUMDIR. */
	static File run(String name, String mainClass, String... settings) throws Exception {
		// The settings go into a folder under dir named by the caller; the returned SUMDIR is
		// later used to find the program's output and its project folder.
		File sumDir = Programs.settings(new File(dir, name), settings);
		Process p = Programs.start(sumDir, classes, mainClass);
		// waitFor with a timeout returns false if the program is still running after 60 s, which
		// fails the test instead of blocking it.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the program did not end");
		return sumDir;
	}

	static String output(File sumDir) throws Exception {
		// run.out in SUMDIR holds the program's printed output; the racy test reads count= from
		// it.
		return Files.readString(new File(sumDir, "run.out").toPath());
	}

	@Test
	void twoThreadsWritingOneFieldGiveARaceReport() throws Exception {
		// Option 1 is used by the race, deadlock and shutdown tests; .runstat records it as agent
		// options=A.
		File sumDir = run("race", "app.Racy", "COMMON/AGENT_START_OPTION=1");
		File project = Programs.projectFolder(sumDir, "app.Racy");
		String runstat = Files.readString(new File(project, ".runstat").toPath());
		assertTrue(runstat.contains("agent options=A"), runstat);
		assertTrue(runstat.contains("jvm_input_args=-DSUMDIR="), runstat);
		// Each of threads A and B makes 5 increments, with a 50 ms sleep between them, so the
		// total is expected to be 10 even though no lock orders those writes.
		assertTrue(output(sumDir).contains("count=10"), output(sumDir));
		// await yields null when no report turns up, which the next line turns into a failure that
		// shows the program's output.
		String rol = Programs.await(new File(project, "app.Racy.rol"), 5);
		assertNotNull(rol, "no race report; " + output(sumDir));
		// count and seen are both written outside the lock, so both must be named.
		assertTrue(rol.contains("app/Racy/count") && rol.contains("app/Racy/seen"), rol);
	}

	@Test
	void aSingleThresholdValueStillStartsTheAgent() throws Exception {
		// vt=0.02 is a single threshold value; the test only checks that the agent still started,
		// which the presence of .runstat shows.
		File sumDir = run("threshold", "app.Shared", "COMMON/AGENT_START_OPTION=1", "COMMON/vt=0.02");
		File project = Programs.projectFolder(sumDir, "app.Shared");
		assertTrue(new File(project, ".runstat").exists(), output(sumDir));
	}

	@Test
	void twoThreadsWritingArrayElementsGiveARaceReport() throws Exception {
		// Runs the same check for both array programs. The reported field is app/Totals/totals or
		// app/Rows/rows.
		for (String name : new String[] { "Totals", "Rows" }) {
			File sumDir = run(name, "app." + name, "COMMON/AGENT_START_OPTION=1");
			File project = Programs.projectFolder(sumDir, "app." + name);
			String rol = Programs.await(new File(project, "app." + name + ".rol"), 5);
			assertNotNull(rol, "no race report; " + output(sumDir));
			assertTrue(rol.contains("app/" + name + "/" + name.toLowerCase()), rol);
		}
	}

	@Test
	void writesUnderOneLockGiveNoRaceReport() throws Exception {
		File sumDir = run("guarded", "app.Guarded", "COMMON/AGENT_START_OPTION=1");
		File project = Programs.projectFolder(sumDir, "app.Guarded");
		File rol = new File(project, "app.Guarded.rol");
		// Passes if there is no report file, or if the report names no field of app.Guarded.
		assertFalse(rol.exists() && Files.readString(rol.toPath()).contains("app/Guarded/"),
				"race reported for guarded writes");
	}

	@Test
	void locksTakenInOppositeOrderGiveADeadlockReport() throws Exception {
		// Starts the process directly rather than through run, because this program does not end
		// on its own: left and right lock a and b in opposite order, and main joins left.
		File sumDir = Programs.settings(new File(dir, "deadlock"), "COMMON/AGENT_START_OPTION=1");
		Process p = Programs.start(sumDir, classes, "app.Deadly");
		try {
			String dlk = null;
			// Polls once a second for up to 60 s. The project folder is used only once projects
			// holds exactly one folder, and await with 0 then reads the .dlk file if it is there.
			for (int i = 0; i < 60 && dlk == null; i++) {
				Thread.sleep(1000);
				File[] dirs = new File(sumDir, "projects").listFiles();
				if (dirs != null && dirs.length == 1) {
					dlk = Programs.await(new File(dirs[0], "app.Deadly.dlk"), 0);
				}
			}
			assertNotNull(dlk, "no deadlock report; " + output(sumDir));
			assertTrue(dlk.contains("left") && dlk.contains("right"), dlk);

			// A deadlock after the first report is reported too: the checks go on.
			new File(sumDir, "go").createNewFile();
			// Creating go lets main start up and down, which take c and d in opposite order. The
			// loop rereads the same .dlk file for up to 45 s until up's name appears, so the
			// second report must reach that file.
			File dlkFile = new File(new File(sumDir, "projects").listFiles()[0], "app.Deadly.dlk");
			for (int i = 0; i < 45 && !dlk.contains("<name>up</name>"); i++) {
				Thread.sleep(1000);
				dlk = Files.readString(dlkFile.toPath());
			}
			assertTrue(dlk.contains("<name>up</name>") && dlk.contains("<name>down</name>"), dlk);
		} finally {
			// destroyForcibly in finally ends the deadlocked JVM whether or not the assertions
			// pass.
			p.destroyForcibly();
		}
	}

	@Test
	void profileModeCountsTheCalledMethods() throws Exception {
		// Option 2, with p_interval set to 10 sec, is the mode in which the .pro file is expected.
		File sumDir = run("profile", "app.Counted", "COMMON/AGENT_START_OPTION=2", "COMMON/p_interval=10 sec");
		File project = Programs.projectFolder(sumDir, "app.Counted");
		String pro = Programs.await(new File(project, "app.Counted.pro"), 5);
		assertNotNull(pro, "no profile; " + output(sumDir));
		// Removing all whitespace makes the match independent of how the XML is indented. Each
		// method entry must give its name, JVM signature and execution count in that order.
		String flat = pro.replaceAll("\\s", "");
		assertTrue(flat.contains("<name>twice</name><sign>(I)I</sign><execution>3</execution>"), pro);
		assertTrue(flat.contains("<name>main</name><sign>([Ljava/lang/String;)V</sign><execution>1</execution>"), pro);
	}

	@Test
	void shutdownWritesProcessEndAndAccessSummary() throws Exception {
		// The next folder holds a .method_dns file with one line naming add()V in app/Shared; the
		// folder is passed to the agent as NEXT_RUN.
		File next = new File(dir, "next");
		next.mkdirs();
		Files.writeString(new File(next, ".method_dns").toPath(), "add()V,app/Shared,1");
		File sumDir = run("shutdown", "app.Shared", "COMMON/AGENT_START_OPTION=1",
				"COMMON/NEXT_RUN=" + next.getPath());
		File project = Programs.projectFolder(sumDir, "app.Shared");
		String runstat = Files.readString(new File(project, ".runstat").toPath());
		assertTrue(runstat.contains("process ended="), runstat);
		File access = new File(project, ".access");
		assertTrue(access.exists(), "no .access; " + output(sumDir));
		String summary = Files.readString(access.toPath());
		// The summary must list reset of app/Shared with signature ()V, and the field
		// app/Shared/count.
		assertTrue(summary.contains("app/Shared reset ()V") && summary.contains("app/Shared/count"), summary);
	}
}
