package sum.cside;

/**
 * Daemon thread that, each time it is notified, waits until the ratio
 * of instrumentation nanos to the time elapsed since start falls to
 * the first threshold and then resumes CSide.
 *
 */
public class ActivityWatcher extends Thread {

  protected ActivityWatcher() {
    super();
    setDaemon(true);
    setName("Actv");
  }

  protected void startMonitor() {
    start();
  }

  @Override
  public void run() {
    double accum = 0.0;
    long elapsedTime = 0;
    
    for (;;) {
      // Interrupts and all other exceptions are swallowed, so this thread runs until the JVM
      // exits.
      try {

        // Clear the disabled flag
        if (CSide.isDisabled()) {
          // Cleared at the start of every round.
          CSide.setDisabledFlag(false);
        }
        
        synchronized (this) {
          wait();
          // Each round starts on a notify. accum is read once, then the ratio is rechecked every
          // 500 ms as elapsed time grows. Example: 2e9 over 1000 ms gives 2e6. Zero elapsed ms
          // gives an infinite or NaN ratio, which never passes the test, so it keeps waiting.
          accum = CSide.instrumentMillis.doubleValue();
          for (;;) {
            elapsedTime = System.currentTimeMillis() - CSide.startTime;
            double ratio = accum / elapsedTime;
            if (ratio <= CSide.thresholds[0]) {
              break;
            }
            wait(500);
          }
          CSide.resume();
        }
        
      } catch (InterruptedException x) {
      } catch (Exception x) {
      }
    }
  }
}
