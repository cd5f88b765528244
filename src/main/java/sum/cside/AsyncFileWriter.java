package sum.cside;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Daemon thread that drains a queue of "name!data" entries and writes each decoded payload to a
 * file of that name under outputDir.
 */
public class AsyncFileWriter extends Thread {
  private static final String className = AsyncFileWriter.class.getName();

  private BlockingQueue<String> queue = null;
  /** One permit for each entry that enqueue has added. */
  private final Semaphore available = new Semaphore(0);
  private static String outputDir = null;

  AsyncFileWriter() {
    // Capacity 500. enqueue never blocks, so an entry that does not fit is logged and dropped.
    queue = new LinkedBlockingQueue<String>(500);
    setDaemon(true);
  }

  protected void startWriter() {
    start();
  }

  protected static void setOutputDir(String filePath) {
    // Keeps only the directory part: "/a/b/out.txt" gives "/a/b" where the separator is '/'. A
    // path without a separator makes substring throw.
    outputDir = filePath.substring(0, filePath.lastIndexOf(File.separator));
  }

  void enqueue(String entry) {
    if (false == queue.offer(entry)) {
      RaceLogger.logToCurrentWriter('E', className, null, "failed to add element to the queue, remaining capacity=" + queue.remainingCapacity());
    } else {
      available.release();
    }
  }

  private void writeEntry(String path, String encodedData) {
    try {
      Encoder encoder = Encoder.getInstance();
      // FileOutputStream(path) replaces any existing file of that name.
      try (FileOutputStream writer = new FileOutputStream(path)) {
        String decodedData = encoder.decode(encodedData.getBytes());
        writer.write(decodedData.getBytes());
      }
    }
    catch (FileNotFoundException e) {
      RaceLogger.logToCurrentWriter('E', className, null, e.toString() + " " + path);
    }
    catch (IOException e) {
      RaceLogger.logToCurrentWriter('E', className, null, e.toString());
    }
  }

  /**
   * Writes the queued entries now, on the caller's thread. The writer thread writes through here
   * too, so when drain returns no entry is left half written by it.
   */
  synchronized void drain() {
    String entry;
    while ((entry = queue.poll()) != null) {
      processEntry(entry);
    }
  }

  @Override
  public void run() {
    if (sum.util.SumUtil.isInfoEnabled()) {
      RaceLogger.logToCurrentWriter('I', className, null, "CSTK Handler runs");
    }

    for (;;) {
      try {
        // acquire() blocks until an entry was added. Only an interrupt or an unexpected exception
        // leaves this loop, and either one ends the thread.
        available.acquire();
        drain();
      }
      catch (InterruptedException e) {
        // ended run
        break;
      }
      catch (Exception e) {
        RaceLogger.logToCurrentWriter('E', className, null, e.toString());
        break;
      }
    }

    if (sum.util.SumUtil.isInfoEnabled()) {
      RaceLogger.logToCurrentWriter('I', className, null, "CSTK Handler run ended");
    }
  }

  private void processEntry(String entry) {
    String path, data;
    String[] tokens;
    // split drops trailing empty tokens, so "name!" yields one token and is logged as missing
    // data. With extra '!', everything after the second token is ignored.
    tokens = entry.split("!");

    if (tokens.length > 2) {
      RaceLogger.logToCurrentWriter('E', className, null, "Number of separators '!' more than one: [" + entry + "]");
      path = outputDir + File.separator + tokens[0];
      data = tokens[1];
      writeEntry(path, data);
    }
    else if (tokens.length == 2) {
      path = outputDir + File.separator + tokens[0];
      data = tokens[1];
      writeEntry(path, data);
    }
    else {
      RaceLogger.logToCurrentWriter('E', className, null, "missing data in parameter: [" + entry + "]");
    }
  }
}
