package sum.jli.instrumentor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Test side: runs a program of the tests behind the licence. Sets the licence state to authorised,
 * makes the agent and loads the program's classes through its transform, then calls main.
 * As a main class it runs one program in a JVM of its own: args are the classes folder and the
 * main class.
 */
public class AgentRun extends ClassLoader {

	private final File classes;
	private final InstrumentationAgent agent;

	AgentRun(File classes, InstrumentationAgent agent) {
		super(AgentRun.class.getClassLoader());
		this.classes = classes;
		this.agent = agent;
	}

	/** Sets the licence state to authorised (test code only) and makes the agent. */
	static InstrumentationAgent authorisedAgent() throws Exception {
		Field state = InstrumentationAgent.class.getDeclaredField("licenseState");
		state.setAccessible(true);
		state.setInt(null, 0);
		return new InstrumentationAgent();
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c != null) {
				return c;
			}
			File f = new File(classes, name.replace('.', '/') + ".class");
			if (!f.exists()) {
				return super.loadClass(name, resolve);
			}
			try {
				byte[] b = Files.readAllBytes(f.toPath());
				byte[] out = agent.transform(this, name.replace('.', '/'), null, null, b);
				if (out != null) {
					b = out;
				}
				return defineClass(name, b, 0, b.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	/** Runs main of the named class through the agent. */
	static void runMain(InstrumentationAgent agent, File classes, String mainClass) throws Exception {
		Class<?> c = new AgentRun(classes, agent).loadClass(mainClass);
		c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	}

	public static void main(String[] args) throws Exception {
		runMain(authorisedAgent(), new File(args[0]), args[1]);
	}
}
