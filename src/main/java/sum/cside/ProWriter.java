/*
 * Runs a daemon thread that, once every interval, locks the .pro file, has CSide.writeProfileSync
 * write it and sends a PRO message with the project directory, the returned time and the interval.
 * The interval comes from the p_interval setting when the class loads. startWriting must be called
 * once; run then loops until interrupted and closes the file channel on exit.
 */
package sum.cside;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import sum.util.StateStore;
import sum.util.NetworkMessage;

/**
 * Daemon thread that periodically locks the project's .pro file and reports its state to the agent.
 */
public class ProWriter extends Thread {
  private static final String className = ProWriter.class.getName();
  private static int intervalSeconds;
  private static String proFilePath;
  private static String projectDir;

  static {
    // Accepts "10 sec", "30 sec" or "N min": e.g. "5 min" gives 300 and "20 sec" gives 60, while a
    // missing unit or a non-number falls to 60 through the catch.
    String proUnits = sum.util.SumConfig.getInstance().getCommonSetting("p_interval");

    if (proUnits.isEmpty() == false) {
      int interVal;

      try {
        String[] tokens = proUnits.split("\\s+");
        interVal = Integer.valueOf(tokens[0]);

        if (tokens[1].equals("sec")) {
          if (interVal == 10 || interVal == 30) {
            intervalSeconds = interVal;
          } else { // unsupported seconds value, revert to the default, 60
            intervalSeconds = 60;
          }
        } else if (tokens[1].equals("min")) {
          intervalSeconds = interVal * 60;
        } else { // if something wrong, revert to the default, 60
          intervalSeconds = 60;
        }
      } catch (Exception e) { // if something wrong, revert to the default, 60
        intervalSeconds = 60;
      }
    } else { // revert to the default, 60
      intervalSeconds = 60;
    }
  }

  protected ProWriter() {
    setName("ProWriter");
    setDaemon(true);
  }

  protected void startWriting(String filePath) {
    proFilePath = filePath + ".pro";
    // filePath must have a directory part, since getParentFile returns null otherwise and this
    // line throws; e.g. "/p/app" gives proFilePath "/p/app.pro" and projectDir "/p".
    projectDir = new File(proFilePath).getParentFile().getPath();
    start(); // start the thread
  }

  @Override
  public void run() {
    if (sum.util.SumUtil.isInfoEnabled()) {
      RaceLogger.logBuffered('I', className, null, "Pro Writer run started");
    }

    FileChannel proChannel;
    FileLock lock;
    proChannel = null;
    lock = null;

    try {
      for (;;) {
        if (isInterrupted()) {
          break;
        }

        // Opening is retried every cycle until it succeeds; until then the profile is still
        // written and sent, only without a lock.
        if (proChannel == null) { // at the beginning, the pro-file is not created yet
          java.io.File file = new File(sum.util.PathUtil.normalize(proFilePath));

          try {
            RandomAccessFile proFile = new RandomAccessFile(file, "rw");
            proChannel = proFile.getChannel();
          }
          catch (FileNotFoundException fnfe) {}
        }

        try {
          Thread.sleep(intervalSeconds * 1000);
          if (proChannel != null) {
             // Blocks until an exclusive lock on the whole file is held; the finally below
             // releases it after the write.
             lock = proChannel.lock();
          }

          // Failures here are swallowed, so one bad cycle does not stop the loop.
          sendProMessage(CSide.writeProfileSync(proFilePath, 0L));
        }
        catch (InterruptedException iex) {
          // The interrupt ends the sleep and clears the flag, so the loop ends here.
          break;
        }
        catch (Exception ex) {}
        finally {
          if (lock != null) {
            try {
              lock.release();
            }
            catch (Exception ex) {}
          }
        }
      } // for (;;)
    }
    catch (Exception e) {
      RaceLogger.logBuffered('E', className, null, e.toString());
    }
    finally {
      if (proChannel != null) {
        try {
          proChannel.close();
        }
        catch (Exception e) {}
        proChannel = null;
      }
    }
  }

  protected final void sendProMessage(long snapshotTime) {
    try {
      StateStore writerSocket = RaceLogger.getWriter();
      // Nothing is sent while no writer exists.
      if (writerSocket != null) {
	// E.g. projectDir "/p", time 1234 and interval 60 give "PRO InProject=/p,1234,60".
	String serialized = ("PRO InProject=" + projectDir + "," + String.valueOf(snapshotTime) + "," + String.valueOf(intervalSeconds));
        NetworkMessage networkMessage = new NetworkMessage(serialized);
        writerSocket.send(networkMessage);
      }
    }
    catch (IOException ioe) {
      System.err.println("Failed to send pro message, " + ioe.toString());
    }
  }
}
