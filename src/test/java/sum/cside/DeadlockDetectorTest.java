/*
 * Forms a real deadlock between two daemon threads that take two ReentrantLocks in opposite order.
 * The test waits until each thread is queued on the lock the other one holds. It then checks that
 * DeadlockDetector reports the deadlock, writes a bracketed XML dump naming both threads and the
 * lock type, and writes a Base64 list of classes beside it.
 */
package sum.cside;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

/**
 * A deadlock report from two threads that take two locks in opposite order.
 */
class DeadlockDetectorTest {

   /**
    * Each thread locks its first lock, then waits on the latch shared with the other thread. Both
    * therefore hold one lock before either asks for its second. Without the latch, one thread
    * could take both locks and no cycle would form.
    */
   private static Thread taker(String name, ReentrantLock first, ReentrantLock second, CountDownLatch both) {
      Thread t = new Thread(() -> {
         first.lock();
         both.countDown();
         try {
            both.await();
         } catch (InterruptedException e) {
            return;
         }
         second.lock();
      }, name);
      // The threads stay blocked forever, and daemon status keeps them from holding the JVM open
      // after the test.
      t.setDaemon(true);
      t.start();
      return t;
   }

   @Test
   void oppositeLockOrderIsReported() throws Exception {
      File dir = Files.createTempDirectory("cside-dlk").toFile();
      File dlk = new File(dir, "Main.dlk");
      DeadlockDetector.setDumpFilePath(dlk.getPath());

      ReentrantLock a = new ReentrantLock();
      ReentrantLock b = new ReentrantLock();
      CountDownLatch both = new CountDownLatch(2);
      Thread t1 = taker("dl-one", a, b, both);
      Thread t2 = taker("dl-two", b, a, both);
      // Polls every 10 ms until t2 is queued on a and t1 on b, so the detector runs only once the
      // cycle exists.
      while (!(a.hasQueuedThread(t2) && b.hasQueuedThread(t1))) {
         Thread.sleep(10);
      }

      assertTrue(new DeadlockDetector().detectDeadlocks());

      String text = new String(Files.readAllBytes(dlk.toPath()));
      assertTrue(text.startsWith("[<?xml") && text.endsWith("</deadlocks>]"), text);
      assertTrue(text.contains("<name>dl-one</name>") && text.contains("<name>dl-two</name>"), text);
      assertTrue(text.contains("<access>locked</access>") || text.contains("<synchronizers>"), text);
      assertTrue(text.contains("ReentrantLock"), text);
      // The .dlkcs file beside Main.dlk holds Base64 text, and it must name this test class in
      // slash form.
      String classes = new String(Base64.getDecoder().decode(
            Files.readAllBytes(new File(dir, "Main.dlkcs").toPath())));
      assertTrue(classes.contains("sum/cside/DeadlockDetectorTest"), classes);
   }
}
