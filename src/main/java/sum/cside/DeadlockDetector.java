package sum.cside;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.DatatypeConverter;

import sum.util.StateStore;
import sum.util.NetworkMessage;
import sum.util.PathUtil;
import sum.util.xml.locks.Deadlocks;
import sum.util.xml.locks.LockMarshaller;
import sum.util.xml.locks.ObjectFactory;

/**
 * Detects deadlocks if deadlock detection is enabled and then
 * created and started.
 *
 */
public class DeadlockDetector extends Thread {
  /**
   * Used as the log tag for every error this class logs.
   */
  private static final String logTag = DeadlockDetector.class.getName();
  private static String dumpFilePath = null;
  /**
   * Set true while a report is built. While it is true, run() skips checkDeadlocks.
   */
  private static boolean detectionPaused = false;
  /** Sorted ids of the threads in the last written report. The same threads are not reported again. */
  private static long[] reportedIds = null;

  private static ThreadTracker stackCollector = null;
  private static HashCodeComparator recordComparator = new HashCodeComparator();
  /**
   * Stacks of the stale threads from the previous pass. An unchanged set is not reported again.
   * The list is cleared when fewer than two threads are stale.
   */
  private static List<LockRecord> lastDeadlockStacks = null;
  /** Guards access to the deadlock report instance and the deadlock count */
  private static ReentrantLock detectLock;
  private static Deadlocks deadlockReport;
  private final static ObjectFactory reportFactory = new ObjectFactory();

  private Encoder encoder = null;
  private List<Thread> currentThreads = null;
  /**
   * Counts the cycles closed by the last buildReport. A report lists every cycle found at that time,
   * so messages give the total found so far.
   */
  private int deadlockCount = 0;

  static {
    detectLock = new ReentrantLock();
    deadlockReport = null;
  }

  /**
   * Daemon, so the detector never keeps the JVM alive.
   */
  protected DeadlockDetector() {
    super();
    setName("DlM");
    setDaemon(true);
  }

  void startThread() {
    super.start();
  }

  @Override
  public void run() {
    if (stackCollector == null) {
      // The tracker is fetched lazily on the detector thread and kept in a static field.
      stackCollector = ThreadTracker.getInstance();
    }

    FileChannel fc = null;
    // Poll interval in ms: 10 s for the first two checks, 20 s after that. count only grows while
    // loop is below 20000, so it cannot overflow.
    int loop = 10000;
    int count = 0;

    while (!this.isInterrupted()) {
      try {
        // The lock-file channel is opened once the dump path is set. If opening fails, fc stays
        // null, checks run without a file lock, and the open is retried on the next pass.
        if (fc == null && dumpFilePath != null) {
          File lf = new File(PathUtil.lockFilePath(dumpFilePath));
          try {
            RandomAccessFile raf = new RandomAccessFile(lf, "rw");
            fc = raf.getChannel();
          } catch (FileNotFoundException fnfe) {
          }
        }

        // Sleeping before the check means the first check comes 10 s after start.
        Thread.sleep(loop);
        if (!DeadlockDetector.detectionPaused) {
          checkDeadlocks(fc);
        }

        /*
         * Increase the time between checks if loop is less
         * 20 seconds and count is 2 more.
         */
        if (loop < 20000 && ++count >= 2) {
          // Example: checks run at 10 s and 20 s, then every 20 s (40 s, 60 s, ...).
          loop = 20000;
        }
      } catch (InterruptedException ie) {
        // An interrupt is the only way out of the loop. The channel is closed below.
        break;
      } catch (Exception e) {
        // Any other failure only skips this pass, so the detector keeps running.
        continue;
      }
    }

    if (fc != null) {
      try {
        fc.close();
      } catch (Exception e2) {
      }
    }
  }

  private void checkDeadlocks(FileChannel fc) {
    // No detection at all in production mode.
    if (CSide.isProductionMode()) {
      return;
    }

    this.currentThreads = stackCollector.getStaleThreads();
    if (currentThreads != null) {
      // A cycle needs at least two stale threads. With fewer, the remembered stacks are dropped so
      // a later deadlock is reported afresh.
      if (currentThreads.size() > 1) {
        detectAndReport(fc);

      } else {
        if (lastDeadlockStacks != null) {
          lastDeadlockStacks.clear();
        }
      }
    } else {
      if (lastDeadlockStacks != null) {
        lastDeadlockStacks.clear();
      }
    }
  }

  /**
   * Compare two Lists of LockRecord objects. The second list is sorted
   * before the comparison.
   *
   * @param last is the threads from the declared, previous deadlock
   * @param candidates is the most recent set of stale threads
   * @return true if both lists hold the same entries
   */
  private boolean sameStacks(List<LockRecord> last, List<LockRecord> candidates) {
    if (last == null || candidates == null) {
      // The caller in detectAndReport catches this and goes on to full detection.
      throw new RuntimeException("One or both parameters are null!");
    }

    if (last.size() != candidates.size()) {
      return false;
    }

    // Sorts the caller's list in place, and only when the sizes match. last is expected to be
    // sorted by the same comparator.
    Collections.sort(candidates, recordComparator);

    for (int i = 0; i < last.size(); i++) {
      LockRecord one = last.get(i);
      LockRecord two = candidates.get(i);
      if (one != two) {
        return false;
      }
      if (one.getDepth() != two.getDepth()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Reports deadlocks from the list of threads provided
   *
   * @param dumpChannel is the open channel to file to get file lock
   * @param threadIds is the array of thread Ids involved in deadlock(s)
   * @return is true if a report was made (including file dump)
   */
  private boolean reportDeadlocks(FileChannel dumpChannel, long[] threadIds) {
    // Same build-and-write sequence as detectAndReport, but for the given thread ids and without
    // the stale-stack check. Any failure is logged and leaves the result false.
    boolean reported = false;
    try {
      ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
      if (threadIds == null) {
        // Null ids mean no deadlock. Return before detectLock is taken.
        return reported;
      }

      try {
        // detectLock is held for the whole build and write. getDeadlockStatus only tries the lock,
        // so it answers without waiting.
        detectLock.lock();
        // While true, run() skips its periodic checks.
        detectionPaused = true;

        encoder = Encoder.create();
        // Both flags request locked monitors and synchronizers, which buildReport reads. A JVM
        // that cannot supply them throws UnsupportedOperationException, which is caught below.
        ThreadInfo[] cycles =
          tmb.getThreadInfo(threadIds, true, true);

        // The report object is reused. Its lock list is emptied so that only this run's cycles are
        // written.
        if (deadlockReport == null) {
          deadlockReport = reportFactory.createDeadlocks();
          Deadlocks.Locks locks = reportFactory.createDeadlocksLocks();
          deadlockReport.setLocks(locks);
        } else { /* clear before rebuilding */
          deadlockReport.getLocks().getLock().clear();
        }
        buildReport(cycles);

        // Empty when no thread closed a cycle in buildReport.
        if (!deadlockReport.getLocks().getLock().isEmpty()) {

          // The report lists the earlier cycles too, e.g. a second report with one new cycle reads
          // "2 deadlocks found".
          String sourceMessage = String.valueOf(deadlockCount);
          if (deadlockCount == 1) {
            sourceMessage += " deadlock found";
          } else {
            sourceMessage += " deadlocks found";
          }

          FileLock lock = null;
          try {
            if (dumpChannel != null) {
              // Blocks until the file lock is held, so other holders of the same lock file do not
              // see a half-written dump. Without a channel, the dump is written unlocked.
              lock = dumpChannel.lock();
            }

            // Serialize deadlockReport as XML
            byte[] rXML =
                LockMarshaller.write2String(deadlockReport).getBytes();

            String encodedReport = encoder.encode(rXML);
            // The dump must be written before sendDeadlockMessage, which sends the file's
            // modification time.
            writeReport(encodedReport);

            writeClassNames();
            // Throws when dumpFilePath has no separator. The dump is then already written, but
            // reported stays false.
            sendDeadlockMessage(deadlockCount);
            RaceLogger.logBuffered('I', null, null, sourceMessage);
            reported = true;
            reportedIds = threadIds.clone();
            Arrays.sort(reportedIds);

          } catch (Exception e1) {
            RaceLogger.logBuffered('E', logTag, null, e1.toString());
          } finally {
            if (lock != null) {
              try {
                // Released in finally, so a failed write does not leave the file locked.
                lock.release();
              } catch (Exception e2) {
              }
            }
          }
        }

      } finally {
        detectionPaused = false;
        detectLock.unlock();
      }

    } catch (UnsupportedOperationException uoe) {
      RaceLogger.logBuffered('E', logTag, null, uoe.toString());

    } catch (SecurityException se) {
      RaceLogger.logBuffered('E', logTag, null, se.toString());

    } catch (Exception e) {
      RaceLogger.logBuffered('E', logTag, null, e.toString());
    }
    return reported;
  }

  /**
   * Detects deadlocks among the current stale threads, builds the
   * deadlock report, sends a DLK message and writes the report to
   * the dump file.
   */
  private void detectAndReport(FileChannel dumpChannel) {
    try {
      List<LockRecord> implicatedThreads = null;
      // A previous stale set exists: re-read the current stacks and stop if they are unchanged, so
      // one deadlock is not reported on every pass.
      if (lastDeadlockStacks != null && !lastDeadlockStacks.isEmpty()) {
        try {
          // Get new stacks for list of current stale threads
          implicatedThreads = stackCollector.getEntriesFor(this.currentThreads);

          // Non-null return and if same return, else clear deadlock list
          if (sameStacks(lastDeadlockStacks, implicatedThreads)) {
            return;
          }
          lastDeadlockStacks.clear();
        } catch (Exception npe) {
        }
      }

      ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
      long[] threadIds = null;
      // findDeadlockedThreads also covers ownable synchronizers such as ReentrantLock. The
      // fallback sees only monitor cycles. Both return null when there is no cycle.
      if (tmb.isSynchronizerUsageSupported()) {
        threadIds = tmb.findDeadlockedThreads();   // Find synchronizer cycles
      } else {
        threadIds = tmb.findMonitorDeadlockedThreads(); // Find monitor cycles
      }

      if (threadIds == null) {
        // No cycle yet: remember the stacks for the next comparison, reusing those already fetched
        // when there are any.
        if (implicatedThreads != null && !implicatedThreads.isEmpty()) {
          // sameStacks sorts them only when the sizes matched.
          Collections.sort(implicatedThreads, recordComparator);
          lastDeadlockStacks = implicatedThreads;
          return;
        }

        lastDeadlockStacks = stackCollector.getEntriesFor(this.currentThreads);
        // Sorted so that sameStacks compares against a sorted list. Null when no thread has a
        // record.
        if (lastDeadlockStacks != null) {
          Collections.sort(lastDeadlockStacks, recordComparator);
        }
        return;
      }
      // The threads of the last report are still deadlocked: there is nothing new to report.
      long[] sortedIds = threadIds.clone();
      Arrays.sort(sortedIds);
      if (Arrays.equals(sortedIds, reportedIds)) {
        return;
      }

      try {
        detectLock.lock();
        detectionPaused = true;

        ThreadInfo[] cycles = tmb.getThreadInfo(threadIds, true, true);
        if (deadlockReport == null) {
          deadlockReport = reportFactory.createDeadlocks();
          Deadlocks.Locks locks = reportFactory.createDeadlocksLocks();
          deadlockReport.setLocks(locks);
        } else { /* clear before rebuilding */
          deadlockReport.getLocks().getLock().clear();
        }

        buildReport(cycles);

        // Deadlock was found?
        if (!deadlockReport.getLocks().getLock().isEmpty()) {
          encoder = Encoder.create();

          // Send deadlock message to queue
          String sourceMessage = String.valueOf(deadlockCount);
          if (deadlockCount == 1) {
            sourceMessage += " deadlock found";
          } else {
            sourceMessage += " deadlocks found";
          }

          FileLock lock = null;
          try {
            if (dumpChannel != null) {
              lock = dumpChannel.lock();
            }

            // Serialize deadlockReport as XML
            byte[] rXML =
                LockMarshaller.write2String(deadlockReport).getBytes();

            String encodedReport = encoder.encode(rXML);
            writeReport(encodedReport);
            writeClassNames();
            sendDeadlockMessage(deadlockCount);
            RaceLogger.logBuffered('I', null, null, sourceMessage);
            reportedIds = sortedIds;

          } catch (Exception e1) {
            RaceLogger.logBuffered('E', logTag, null, e1.toString());
          } finally {
            if (lock != null) {
              try {
                lock.release();
              } catch (Exception e2) {
              }
            }
          }
        }
      } finally {
        detectionPaused = false;
        detectLock.unlock();
      }

    } catch (UnsupportedOperationException uoe) {
      RaceLogger.logBuffered('E', logTag, null, uoe.toString());

    } catch (SecurityException se) {
      RaceLogger.logBuffered('E', logTag, null, se.toString());

    } catch (Exception e) {
      RaceLogger.logBuffered('E', logTag, null, e.toString());
    }
  }

  /**
   * This path is also the base for the lock file and for the class list file. sendDeadlockMessage
   * expects it to contain File.separator.
   */
  static void setDumpFilePath(String path) {
    DeadlockDetector.dumpFilePath = path;
  }

  /**
   * Finds deadlocked threads and reports them.
   *
   * @return is true if a report was made; false if not.
   */
  boolean detectDeadlocks() {
    // One-shot check that opens and closes its own lock-file channel instead of sharing run()'s.
    // An empty id array counts as no deadlock.
    boolean result = false;
    ThreadMXBean tmb = ManagementFactory.getThreadMXBean();

    long[] threadIds = null;
    if (tmb.isSynchronizerUsageSupported()) {
      threadIds = tmb.findDeadlockedThreads();   // Find synchronizer cycles
    } else {
      threadIds = tmb.findMonitorDeadlockedThreads(); // Find cycles
    }

    // Create deadlock report and file if cycle(s) found
    if (threadIds != null && threadIds.length > 0) {
      FileChannel fc = null;
      try {
        if (dumpFilePath != null) {
          File lf = new File(PathUtil.lockFilePath(dumpFilePath));
          try {
            RandomAccessFile raf = new RandomAccessFile(lf, "rw");
            fc = raf.getChannel();
          } catch (FileNotFoundException fnfe) {

          } catch (Exception e) {
          }
        }

        // Get reports for each thread involved in deadlock
        result = reportDeadlocks(fc, threadIds);

      } finally {
        if (fc != null) {
          try {
            fc.close();
          } catch (Exception e) {
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns the current deadlock detection status.
   * @return ... where [0] - the detection status, [1] - path of the dump file if deadlocks were found
   */
  String[] getDeadlockStatus() {
    // Returns one element when nothing was found or the lock is busy, and two when deadlockCount
    // is non-zero. The second element is null if no dump path was set.
    String[] result = null;

    // Check first for presence of deadlock report
    if (detectLock.tryLock()) {
      try {
        if (deadlockCount == 0) {
          result = new String[1];
          result[0] = "Deadlock not found";
          return result;
        }
        result = new String[2];
        String sourceMessage = String.valueOf(deadlockCount);
        if (deadlockCount == 1) {
          sourceMessage += " deadlock found";
        } else {
          sourceMessage += " deadlocks found";
        }
        result[0] = sourceMessage;
        result[1] = dumpFilePath;

      } finally {
        detectLock.unlock();
      }

      // Else TryLock request failed
    } else {
      // A busy lock means a report is being built right now.
      result = new String[1];
      result[0] = "Deadlock found. Retry request to get more information.";
    }
    return result;
  }

  // Build the deadlock report, O(n) of # threads
  private void buildReport(ThreadInfo[] cycles) {
    // Groups consecutive thread infos into cycles. A group closes at the first thread whose lock
    // owner is already among the threads seen. Example: A waits on B, then B waits on A, which
    // closes cycle 1 with A and B. threadIds is never cleared between groups. Threads after the
    // last closed group are not added to the report.
    boolean newDeadlock = true;
    List<Long> threadIds = new ArrayList<Long>();
    int cno = 0; /* cycle number */
    this.deadlockCount = 0;
    Deadlocks.Locks.Lock lock = null;
    Deadlocks.Locks.Lock.Thread threadReport = null;

    for (ThreadInfo tInfo : cycles) {
      boolean loop = false; /* Flag set while loop found */
      if (newDeadlock) {
        cno++;
        lock = reportFactory.createDeadlocksLocksLock();
        newDeadlock = false;
      }
      threadReport = reportFactory.createDeadlocksLocksLockThread();
      threadReport.setName(tInfo.getThreadName());
      long threadId = tInfo.getThreadId();
      threadReport.setId(String.valueOf(threadId));
      threadReport.setState(tInfo.getThreadState().toString());
      // Aggregate current and subsequent 'monitor owners' for loop detection
      threadIds.add(threadId);

      Deadlocks.Locks.Lock.Thread.Object obj
          = reportFactory.createDeadlocksLocksLockThreadObject();
      if (tInfo.getLockName() != null) {
        obj.setToStr(tInfo.getLockName());
      }
      if (tInfo.getLockOwnerName() != null) {
        long lockOwnerId = tInfo.getLockOwnerId();
        obj.setThreadOwner(tInfo.getLockOwnerName());
        obj.setThreadOwnerId(String.valueOf(lockOwnerId));

        // Found loop in locks ...
        if (threadIds.contains(lockOwnerId)) {
          loop = true;
        }
      }

      // ... and mark if found suspended thread in list, perhaps ODD case
      if (tInfo.isSuspended()) {
        threadReport.setSuspended("suspended");
      }

      // ... and mark if found native method is running in list
      if (tInfo.isInNative()) {
        threadReport.setInNative("in native");
      }

      // Now build stack for each thread
      threadReport.setObject(obj);
      int thInfoStackLen = tInfo.getStackTrace().length;
      Deadlocks.Locks.Lock.Thread.Stack stack = null;
      // With an empty trace, stack stays null. The loop below is its only user and then does not
      // run.
      if (thInfoStackLen > 0) {
        stack = reportFactory.createDeadlocksLocksLockThreadStack();
        threadReport.setStack(stack);
      }
      // ... and build the method for current stack entry
      for (int i = 0; i < thInfoStackLen; i++) {
        StackTraceElement ste = tInfo.getStackTrace()[i];
        Deadlocks.Locks.Lock.Thread.Stack.Method method = reportFactory.createDeadlocksLocksLockThreadStackMethod();

        method.setName(ste.getMethodName());
        method.setOwner(ste.getClassName());
        if (ste.isNativeMethod()) {
          method.setFile("Native Method");
        } else {
          method.setFile(ste.getFileName());
          // StackTraceElement gives a negative number when the line is unknown.
          method.setLine(String.valueOf(ste.getLineNumber()));
        }

        // Set waiting or blocked object for the method
        if (i == 0 && tInfo.getLockInfo() != null) {
          Deadlocks.Locks.Lock.Thread.Stack.Method.Object entry =
              reportFactory.createDeadlocksLocksLockThreadStackMethodObject();
          State ts = tInfo.getThreadState();
          switch (ts) {
            case BLOCKED:
              entry.setAccess("blocked on");
              entry.setToStr(tInfo.getLockInfo().toString());
              break;
            case WAITING:
              entry.setAccess("waiting on");
              entry.setToStr(tInfo.getLockInfo().toString());
              break;
            case TIMED_WAITING:
              entry.setAccess("waiting on");
              entry.setToStr(tInfo.getLockInfo().toString());
              break;
            default:
              break;
          }
          method.getObject().add(entry);
        }

        // Set any lock on the object, given index matches for method
        for (MonitorInfo mi : tInfo.getLockedMonitors()) {
          // Attaches each monitor to the frame that locked it.
          if (mi.getLockedStackDepth() == i) {
            Deadlocks.Locks.Lock.Thread.Stack.Method.Object entry =
                reportFactory.createDeadlocksLocksLockThreadStackMethodObject();
            entry.setAccess("locked");
            entry.setToStr(mi.toString());
            method.getObject().add(entry);
          }
        }

        // Append method with/without lock entry to stack
        stack.getMethod().add(method);
      }

      // Set synchronizers data
      LockInfo[] synchronizers;
      synchronizers = tInfo.getLockedSynchronizers();
      // Non-empty only because getThreadInfo was asked for locked synchronizers.
      if (synchronizers.length > 0) {
        Deadlocks.Locks.Lock.Thread.Synchronizers syncs =
            reportFactory.createDeadlocksLocksLockThreadSynchronizers();
        List<String> data = syncs.getToStr();
        // Each comma-separated entry must split on spaces into at least four parts, the fourth
        // starting with "locksToStr=". Otherwise an exception reaches the caller's catch.
        String longStackEntry = CSide.translate(threadReport.getId());

        for (LockInfo sync : synchronizers) {
          String lockInfo = sync.toString();
          String holderFlags = "";

          // A thread without tracked locks has no entries.
          String [] entries = (longStackEntry == null) ? new String[0] : longStackEntry.split(",");
          for (String stidline : entries) {

            String [] parts = stidline.split(" ");
            String lockMsg = parts[3].substring("locksToStr=".length());

            if (lockInfo.length() > lockMsg.length()) {
              // When lockInfo is longer, lockMsg is cut at '@', which must be present, and only
              // the part before it is matched.
              int indx = lockMsg.indexOf("@");
              lockMsg = lockMsg.substring(0,indx);
            }

            if (lockInfo.contains(lockMsg)) {
              // If several entries match, the last one's first three parts are appended.
              holderFlags = "+" + parts[0] + " " + parts[1] + " " + parts[2];
            }
          }
          lockInfo += holderFlags;
          data.add(lockInfo);
        }
        threadReport.setSynchronizers(syncs);
      }
      lock.getThread().add(threadReport);

      // The closing thread ends the group: the group takes the cycle number as its id, and the
      // next thread starts a new group.
      if (loop) {
        lock.setId(String.valueOf(cno));
        deadlockReport.getLocks().getLock().add(lock);
        newDeadlock = true;
        this.deadlockCount++;
      }
    }
  }

  // Send a DLK message naming the directory of the dump file
  private void sendDeadlockMessage(int deadlockCount) {
    // Extract project dump file path and remove filename
    int separator = dumpFilePath.lastIndexOf(File.separator);
    // dumpFilePath must contain File.separator, or substring throws. Example with "/" as
    // separator: a dump at d/x gives project d and the message "DLK InProject=d,<mtime>,<count>".
    String project = dumpFilePath.substring(0, separator);

    try {
      StateStore writer = RaceLogger.getWriter();
      // No writer means no message. Only IOException is caught here.
      if (writer != null) {
        writer.send(new NetworkMessage("DLK InProject=" + project + "," + getDumpTimestamp() + "," + deadlockCount));
      }
    } catch (IOException iox) {
      System.err.println("Failed to send DLK message, " + iox.toString());
    }
  }

  /**
   * Returns a string representation of the deadlock dump file
   * time stamp (ms since Jan 1, 1970 exclusive. If no file path
   * is set or if the file doesn't exist, method returns zero(0).
   *
   * @return is ms since Jan 1, 1970 exclusive, or zero(0)
   */
  protected String getDumpTimestamp() {
    if (dumpFilePath == null) {
      return "0";
    }

    File file = new File(dumpFilePath);
    if (!file.exists()) {
      return "0";
    }
    return String.valueOf(file.lastModified());
  }

  /**
   * Collects stack-frame class names in first-seen order without duplicates, in '/' form
   * (java.util.HashMap becomes java/util/HashMap). Writes them comma-joined and Base64-encoded to
   * the dump path plus "cs", overwriting any earlier file. With no names nothing is written, so an
   * older file remains.
   */
  private void writeClassNames() {
    ArrayList<String> classnames = new ArrayList<String>();

    // Fill classnames with any class names from the deadlock methods
    for (Deadlocks.Locks.Lock lock : deadlockReport.getLocks().getLock()) {
      for (Deadlocks.Locks.Lock.Thread threadReport : lock.getThread()) {

        Deadlocks.Locks.Lock.Thread.Stack stack = threadReport.getStack();
        List<Deadlocks.Locks.Lock.Thread.Stack.Method> methods = stack.getMethod();
        for (Deadlocks.Locks.Lock.Thread.Stack.Method method : methods) {
          String nextClass = method.getOwner().replace('.', '/');
          if (!classnames.contains(nextClass)) {
            classnames.add(nextClass);
          }
        }
      }
    }

    String classListPath = dumpFilePath + "cs";
    try {

      if (!classnames.isEmpty()) {
        BufferedWriter bw = new BufferedWriter(new FileWriter(classListPath, false));

        StringBuilder sb = new StringBuilder();
        for (String record : classnames) {
          if (sb.length() > 0) {
            sb.append(","); /* Separator char btw class names */
          }
          sb.append(record);
        }
        String cnames = sb.toString();
        String ecnames = DatatypeConverter.printBase64Binary(cnames.getBytes());
        try {
          bw.write(ecnames);
        } finally {
          bw.close();
        }
      }
    } catch (FileNotFoundException fnfe) {
      RaceLogger.logToCurrentWriter('E', logTag, null, fnfe.toString() + " " + classListPath);

    } catch (IOException e) {
      RaceLogger.logToCurrentWriter('E', logTag, null, e.toString());
    }
  }

  /**
   * Writes the encoded deadlock report, enclosed in brackets, to the
   * dump file.
   */
  private void writeReport(String encodedReport ) {
    // Overwrites the dump on every report and never appends.
    try (FileOutputStream fos = new FileOutputStream(dumpFilePath)) {
      fos.write('[');
      fos.write(encodedReport.getBytes());
      fos.write(']');

    } catch (FileNotFoundException fnfe) {
      RaceLogger.logToCurrentWriter('E', logTag, "write", fnfe.toString() + " " + dumpFilePath);
    } catch (IOException e) {
      RaceLogger.logToCurrentWriter('E', logTag, "write", e.toString());
    }
  }
}
