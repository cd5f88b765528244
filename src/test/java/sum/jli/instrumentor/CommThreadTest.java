/*
 * A daemon thread plays the node manager on a loopback server socket. Each connection gets its own
 * reader thread, which queues every message in received and answers licence requests with a
 * refusal. start writes settings naming that port, sets SUMDIR, and passes one class through an
 * authorised agent so that the agent connects and says hello. The tests run in a fixed order
 * because they share the agent, its connection agentOut and the queue: each sends a command and
 * waits in next for the matching reply. Test 6 needs analysis on, as test 2 leaves it.
 */
package sum.jli.instrumentor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import sum.cside.CSide;
import sum.util.NetworkMessage;

/**
 * The agent against a node manager: a server socket of the test plays it, refusing every licence
 * request as the node manager does with no licence. Needs a JVM of its own: it sets SUMDIR (with
 * its PORT) before the settings are first read.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommThreadTest {

	static final String IDLE = "package app;\n"
			+ "public class Idle {\n"
			+ "	public static void main(String[] args) throws Exception {\n"
			+ "		Thread.sleep(1000);\n"
			+ "	}\n"
			+ "}\n";

	@TempDir
	static File dir;

	static ServerSocket server;
	static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	/** The connection of the agent of this JVM, known by its hello. */
	static volatile ObjectOutputStream agentOut;
	static InstrumentationAgent agent;
	static File classes;
	static String hello;

	@BeforeAll
	static void start() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(CommThreadTest::acceptAll, "node manager of the test");
		t.setDaemon(true);
		t.start();
		// SRV/PORT points the agent at this server.
		File sumDir = Programs.settings(new File(dir, "here"), "COMMON/AGENT_START_OPTION=1",
				"SRV/PORT=" + server.getLocalPort());
		System.setProperty("SUMDIR", sumDir.getPath());
		classes = Programs.compile(dir, IDLE);
		agent = AgentRun.authorisedAgent();
		// Passing one class through transform starts the agent in this JVM. Its Hello PROJECT=
		// message is then awaited and kept for the first test.
		agent.transform(null, "app/Idle", null, null, Files.readAllBytes(new File(classes, "app/Idle.class").toPath()));
		hello = next("Hello PROJECT=");
	}

	@AfterAll
	static void stop() throws IOException {
		server.close();
	}

	/**
	 * Accepts connections until server is closed in stop; accept then throws, which ends the loop.
	 * Each connection is served on a daemon thread.
	 */
	static void acceptAll() {
		try {
			while (true) {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
		}
	}

	static void serve(Socket s) {
		try {
			// The output stream is created and flushed first so that its header goes out. If both
			// sides created their ObjectInputStream first, each would block waiting for the
			// other's header.
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				String m = ((NetworkMessage) in.readObject()).getMessageContent();
				// The first connection that sends Hello PROJECT= becomes agentOut; later
				// connections, such as the JVM started in test 7, keep only their own stream.
				if (m.startsWith("Hello PROJECT=") && agentOut == null) {
					agentOut = out;
				}
				// Both the licence client's Hello A and a pls_co check-out get r_pls_co,-1, the
				// refusal. The message is still queued so that tests can wait for it.
				if (m.equals("Hello A") || m.startsWith("pls_co")) {
					send(out, "r_pls_co,-1");
				}
				received.add(m);
			}
		} catch (Exception e) {
		}
	}

	static void send(ObjectOutputStream out, String text) throws IOException {
		// Locking on the stream keeps a message from the test thread and one from a reader thread
		// from interleaving on the same stream.
		synchronized (out) {
			out.writeObject(new NetworkMessage(text));
			out.flush();
		}
	}

	/** The next message received that starts with the prefix; the ones before it are dropped. */
	static String next(String prefix) throws InterruptedException {
		// One 20 s deadline covers the whole search. poll returns null once the remaining time
		// runs out, and every message before the match is discarded.
		long end = System.currentTimeMillis() + 20000;
		String m;
		while ((m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (m.startsWith(prefix)) {
				return m;
			}
		}
		throw new AssertionError("no message " + prefix);
	}

	@Test
	@Order(1)
	void helloCarriesTheProjectFolder() {
		// projectDir must equal the project folder derived from "here", and the hello must carry
		// that path followed by a comma.
		File project = Programs.projectFolder(new File(dir, "here"), "app.Idle");
		assertEquals(project.getPath(), InstrumentationAgent.projectDir);
		assertTrue(hello.startsWith("Hello PROJECT=" + project.getPath() + ","), hello);
	}

	@Test
	@Order(2)
	void analysisOffAndOnSwitchTheRunTimeSide() throws Exception {
		send(agentOut, "Analysis Off");
		// Waiting for the agent's success log before reading CSide.isEnabled ensures the switch
		// has taken effect.
		next("MsgToLog=I,Turned analysis off successfully");
		assertFalse(CSide.isEnabled());
		send(agentOut, "Analysis On");
		next("MsgToLog=I,Turned analysis on successfully");
		assertTrue(CSide.isEnabled());
	}

	@Test
	@Order(3)
	void threadsDumpWritesTheDumpFile() throws Exception {
		send(agentOut, "Threads Dump");
		String reply = next("ReplyThreadsDump");
		// The reply is the prefix, the project folder, a comma and the path of the dump file; the
		// dump must list the agent's communication thread.
		String prefix = "ReplyThreadsDump" + InstrumentationAgent.projectDir + ",";
		assertTrue(reply.startsWith(prefix), reply);
		String dump = Files.readString(new File(reply.substring(prefix.length())).toPath());
		assertTrue(dump.contains("\"SUM4JTA communication\""), dump);
	}

	@Test
	@Order(4)
	void deadlockQueriesAreAnswered() throws Exception {
		send(agentOut, "findDeadLock");
		// With no deadlock, findDeadLock answers with the project folder and "Deadlock not found".
		// findDL echoes a trailing argument such as ui after the last comma, and with no argument
		// the reply ends in a comma.
		assertEquals("ReplyFindDeadLock" + InstrumentationAgent.projectDir + ",Deadlock not found",
				next("ReplyFindDeadLock"));
		send(agentOut, "findDL,ui");
		String ui = next("ReplyfindDL,");
		assertTrue(ui.startsWith("ReplyfindDL," + InstrumentationAgent.projectDir + ",") && ui.endsWith(",ui"), ui);
		send(agentOut, "findDL");
		assertTrue(next("ReplyfindDL,").endsWith(","));
	}

	@Test
	@Order(5)
	void licenceClientTakesTheRefusal() throws Exception {
		LicenseChecker checker = LicenseChecker.getInstance();
		// validateLicense throws LCEx on the refusal. The Hello A it sent is then in the queue,
		// and the checker's status afterwards is 1.
		assertThrows(LCEx.class, () -> checker.validateLicense(null));
		next("Hello A");
		assertEquals(1, checker.getStatus());
	}

	@Test
	@Order(6)
	void refusedLicenceSwitchesAnalysisOff() throws Exception {
		assertTrue(CSide.isEnabled());
		// what the hourly watchdog does: a check-out request, answered by the refusal
		agent.onLicenseEvent(new LCEvent(LicenseChecker.getInstance()));
		// The event makes the agent send pls_co,A,..., which serve refuses. The agent then logs
		// the warning, sets licenseState to 1 and turns analysis off.
		next("pls_co,A,");
		next("MsgToLog=W,License has expired. Switching to Analysis Off");
		Field state = InstrumentationAgent.class.getDeclaredField("licenseState");
		state.setAccessible(true);
		assertEquals(1, state.getInt(null));
		assertFalse(CSide.isEnabled());
	}

	@Test
	@Order(7)
	void checkInIsSentAtExit() throws Exception {
		// A separate JVM, with its own settings folder, connects to the same server; its check-in,
		// p_ls_ci,A,tester, is sent at exit and lands in the shared queue.
		File sumDir = Programs.settings(new File(dir, "exit"), "COMMON/AGENT_START_OPTION=1",
				"SRV/PORT=" + server.getLocalPort());
		Process p = Programs.start(sumDir, classes, "app.Idle");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertNotNull(next("p_ls_ci,A,tester"));
	}
}
