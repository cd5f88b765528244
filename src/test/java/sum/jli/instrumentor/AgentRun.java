package sum.jli.instrumentor;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;

/**
 * Test side: runs a program of the tests behind the licence. As the Premain-Class of the tests'
 * agent jar it does what Main.premain does, but sets the licence state to authorised instead of
 * checking it: it keeps the agent's options and adds the real agent to the JVM, so every class that
 * the JVM loads passes through its transform.
 */
public class AgentRun {

	/** Sets the licence state to authorised (test code only) and makes the agent. */
	static InstrumentationAgent authorisedAgent() throws Exception {
		Field state = InstrumentationAgent.class.getDeclaredField("licenseState");
		state.setAccessible(true);
		state.setInt(null, 0);
		return new InstrumentationAgent();
	}

	public static void premain(String args, Instrumentation instrumentation) throws Exception {
		Main.startOptions = args;
		instrumentation.addTransformer(authorisedAgent());
	}
}
