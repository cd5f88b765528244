package sum.util;

/**
 * Wakes a writer thread when new data is pending. A signal given before the wait is not lost.
 */
public class WriteSignal {

	private boolean signalled;

	public synchronized void signal() {
		signalled = true;
		notifyAll();
	}

	/**
	 * An interrupt ends the wait and is kept on the thread, so the writer's loop sees it.
	 */
	public synchronized void waitForSignal() {
		try {
			while (!signalled) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		signalled = false;
	}
}
