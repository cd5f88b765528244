/*
 * Drives CSide's hooks the way instrumented code calls them. Two threads enter the same or related
 * blocks, and the test counts the races added to CSide's private report. One setup runs before all
 * tests, so every test shares the report and the DnsResultCache. That is why each test counts
 * races before and after rather than expecting a fixed total. The helpers build methods with a
 * single accessing block, and one test also covers race sorting, one the jar collector, and one
 * the verdict of a read-only block.
 */
package sum.cside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sum.util.xml.tareport.Contentions;
import sum.util.xml.tareport.ObjectFactory;

/**
 * The race check through the hooks as instrumented code calls them: two threads at one block of
 * the same method, each with a record on its stack.
 */
class RaceCheckTest {

   /**
    * One temp directory for the whole class. Report files land here as Main.rol and Main.rolcs.
    */
   private static File dir;

   @BeforeAll
   static void start() throws Exception {
      // The setup order matters: sat, then the project path, then iah with the class path, then
      // configure with analysis mode on.
      dir = Files.createTempDirectory("cside-race").toFile();
      CSide.sat();
      CSide.srp(new File(dir, "Main").getPath());
      CSide.iah(System.getProperty("java.class.path"), dir.getPath(), dir.getPath());
      CSide.configure(true, false, false, null, new double[] {0.5, 0.9}, null);
   }

   /** A method "app/Racy.run()V" whose block at ofs writes the int field app/Racy/count. */
   static MO method(String klass, String name, int ofs, FRWA access) {
      // The class name is wrapped as a descriptor, so "app/Racy" becomes "Lapp/Racy;".
      KlassObject ko = new KlassObject();
      ko.setClassName("L" + klass + ";");
      MO mo = new MO();
      mo.ownerKlass = ko;
      mo.methodName = name;
      mo.methodSignature = "()V";
      mo.calculateQualifiedHashValue();
      MemberMap block = new MemberMap();
      // The block's flags are set to ofs, and staticWrite later finds this block with
      // getAccessing().get(ofs).
      block.setFlags(ofs);
      AccessingMember am = new AccessingMember();
      am.setName(klass + "/count");
      am.setAccess(access);
      am.setSignature("I");
      // The block holds exactly one member, which staticWrite and the field tests take back out to
      // rename or resolve.
      block.addMember(am);
      mo.addAccessingBlock(block);
      return mo;
   }

   /**
    * Runs the other thread's hooks, then this thread's entry into the same block while the other
    * thread is still inside its method. Returns the races of the report afterwards.
    */
   private static int racesAfter(Object target, MO mo, int ofs, Runnable otherHooks) throws Exception {
      // Both threads use the same method here, so the main thread's block ofs is also where the
      // other thread's hooks point.
      return racesAfter(target, mo, mo, ofs, otherHooks);
   }

   /** As above, with the other thread inside otherMo. */
   private static int racesAfter(Object target, MO otherMo, MO mo, int ofs, Runnable otherHooks) throws Exception {
      // inside tells the main thread that the other thread has run its hooks. done keeps the other
      // thread inside otherMo until the main thread has finished its block.
      CountDownLatch inside = new CountDownLatch(1);
      CountDownLatch done = new CountDownLatch(1);
      Thread other = new Thread(() -> {
         // Entry at offset 0, as a method's first hook. The matching exit with -1 comes only after
         // done is released.
         CSide.cN(Thread.currentThread(), target, otherMo, 0);
         otherHooks.run();
         inside.countDown();
         try {
            done.await();
         } catch (InterruptedException e) {
         }
         CSide.cE(Thread.currentThread(), target, otherMo, -1);
      });
      other.setDaemon(true);
      other.start();
      // The main thread enters only after the other thread's record is on its stack, so the check
      // at cB sees it.
      inside.await();
      Thread me = Thread.currentThread();
      CSide.cN(me, target, mo, 0);
      CSide.cB(me, target, mo, ofs);
      CSide.cE(me, target, mo, -1);
      // Releasing done and then joining makes the other thread's cE finish before the races are
      // counted.
      done.countDown();
      other.join();
      // This is the total in the shared report, not the count for this call.
      return contentions().getRaces().getRace().size();
   }

   private static Contentions contentions() throws Exception {
      // The report is a private static field of CSide, reached by reflection.
      Field f = CSide.class.getDeclaredField("contentions");
      f.setAccessible(true);
      return (Contentions) f.get(null);
   }

   @Test
   void writeByTwoThreadsInOneBlockIsReportedAndWritten() throws Exception {
      Object target = new Object();
      MO mo = method("app/Racy", "run", 7, FRWA.WRITE);
      // Taken before the threads run, because earlier tests may already have added races.
      int before = contentions().getRaces().getRace().size();

      // The other thread enters block 7 of the same method, so both threads stand at one write to
      // app/Racy/count.
      int after = racesAfter(target, mo, 7, () -> CSide.cB(Thread.currentThread(), target, mo, 7));

      assertEquals(before + 1, after);
      Contentions.Races.Race race = contentions().getRaces().getRace().get(after - 1);
      assertEquals("app/Racy/count", race.getField());
      assertEquals(2, race.getThread().size());
      assertTrue(CSide.isEnabled(), "the check must not have failed and switched itself off");
      // settled as a detailed report (code 6), so the pair is not compared again
      assertEquals(6, DnsResultCache.getResult(DnsResultCache.forIndex, DnsResultCache.doIndex));

      // What the shutdown hook calls. The writer threads are daemons that may not run again, so the
      // report and the owners list must be next to the project file when flush returns.
      CSide.flush();
      File rol = new File(dir, "Main.rol");
      File rolcs = new File(dir, "Main.rolcs");
      String text = new String(Files.readAllBytes(rol.toPath()));
      // The .rol file is bracketed text whose contents include the race's field and owner
      // elements.
      assertTrue(text.startsWith("[") && text.endsWith("]"), text);
      assertTrue(text.contains("<field>app/Racy/count</field>"), text);
      assertTrue(text.contains("<owner>Lapp/Racy;</owner>"), text);
      String owners = new String(Base64.getDecoder().decode(Files.readAllBytes(rolcs.toPath())));
      assertTrue(owners.contains("app/Racy"), owners);
   }

   /** A method whose block at ofs writes the static int field klass/field. */
   static MO staticWrite(String klass, String name, int ofs, String field) {
      MO mo = method(klass, name, ofs, FRWA.WRITE);
      // This takes the single member that method put into the block at ofs.
      AccessingMember am = mo.getAccessing().get(ofs).getMembers().values().iterator().next();
      am.setName(klass + "/" + field);
      am.setStatic(true);
      return mo;
   }

   @Test
   void staticFieldsRaceOnlyWhenTheyAreTheSameField() throws Exception {
      Object target = new Object();
      MO writeA = staticWrite("app/Stat", "setA", 3, "a");
      MO writeB = staticWrite("app/Stat", "setB", 4, "b");
      MO writeA2 = staticWrite("app/Stat", "setA2", 5, "a");
      int before = contentions().getRaces().getRace().size();

      // setA writes field a at 3 while setB writes field b at 4. Different static fields give no
      // race.
      int after = racesAfter(target, writeB, writeA, 3, () -> CSide.cB(Thread.currentThread(), target, writeB, 4));
      assertEquals(before, after, "a and b are two locations");

      // setA2 also writes app/Stat/a, so this pair adds exactly one race.
      after = racesAfter(target, writeA2, writeA, 3, () -> CSide.cB(Thread.currentThread(), target, writeA2, 5));
      assertEquals(before + 1, after);
      assertEquals("app/Stat/a", contentions().getRaces().getRace().get(after - 1).getField());
   }

   @Test
   void fieldWrittenThroughThisAndThroughAParameterIsOneRace() throws Exception {
      Object target = new Object();
      MO add = method("app/Keyed", "add", 2, FRWA.WRITE);
      MO addTo = method("app/Keyed", "addTo", 3, FRWA.WRITE);
      // Resolved directly to "count", as a write through this.
      add.getAccessing().get(2).getMembers().get("app/Keyed/count").setResolved("count");
      AccessingMember viaParameter = addTo.getAccessing().get(3).getMembers().get("app/Keyed/count");
      // The parameter form carries a ":1" suffix. It is cut back to the base name's length, then
      // resolved to the same "count".
      viaParameter.setName("app/Keyed/count:1");
      viaParameter.truncateName("app/Keyed/count".length());
      viaParameter.setResolved("count");
      int before = contentions().getRaces().getRace().size();

      int after = racesAfter(target, addTo, add, 2, () -> CSide.cB(Thread.currentThread(), target, addTo, 3));

      assertTrue(CSide.isEnabled(), "the check must not have failed and switched itself off");
      assertEquals(before + 1, after);
      String key = contentions().getRaces().getRace().get(after - 1).getKey();
      // The key lists the plain name, then the suffixed one, so both accesses count as one race on
      // count.
      assertTrue(key.startsWith("app/Keyed/count,app/Keyed/count:1,"), key);
   }

   /** A nested class: reflection names its fields "sum.cside.RaceCheckTest$Box.name". */
   static class Box {
      /**
       * The field read reflectively by the other thread.
       */
      String name = "x";
   }

   @Test
   void reflectiveReadOfANestedClassFieldIsResolvedOnTheObject() throws Exception {
      Box box = new Box();
      MO set = method("app/Boxed", "set", 2, FRWA.WRITE);
      AccessingMember write = set.getAccessing().get(2).getMembers().get("app/Boxed/count");
      // The write side names the field in slash form with the '$' of the nested class.
      write.setName("sum/cside/RaceCheckTest$Box/name");
      write.setSignature("Ljava/lang/String;");
      write.setResolved("name");
      // the other thread reads box.name through Field.get, the call carrying field id 11
      MO get = method("app/Boxed", "get", 4, FRWA.READ);
      // Access flags 11 match the id that cRGF is given below, which ties the reflective call to
      // this member.
      get.getAccessing().get(4).getMembers().get("app/Boxed/count").setAccessFlags(11);
      Field name = Box.class.getDeclaredField("name");
      int before = contentions().getRaces().getRace().size();

      int after = racesAfter(box, get, set, 2, () -> {
         CSide.cB(Thread.currentThread(), box, get, 4);
         // Passes the actual object and Field, so the read is resolved on box itself.
         CSide.cRGF(Thread.currentThread(), get, box, name, 11);
      });

      assertTrue(CSide.isEnabled(), "the check must not have failed and switched itself off");
      assertEquals(before + 1, after);
      String dna = contentions().getRaces().getRace().get(after - 1).getDna();
      // The dna marks the race as shared through reflection on field name.
      assertTrue(dna.contains("shared via reflection: name "), dna);
   }

   @Test
   void blockLeftThroughTheCommonLockIsNotCompared() throws Exception {
      Object target = new Object();
      Object lock = new Object();
      MO mo = method("app/Guarded", "run", 9, FRWA.WRITE);
      int before = contentions().getRaces().getRace().size();

      // The other thread took the lock, wrote in the block and released it: its record then
      // stands at the negated block.
      int after = racesAfter(target, mo, 9, () -> {
         CSide.cBAL(lock, Thread.currentThread(), target, mo, 9);
         // The release is reported at -9, the negated block, which the existing comment says the
         // record then stands at.
         CSide.cBRL(lock, Thread.currentThread(), target, mo, -9);
      });

      // No new race, and CSide stays enabled.
      assertEquals(before, after);
      assertTrue(CSide.isEnabled());
   }

   @Test
   void returnFromRecursiveCallKeepsTheOuterCall() throws Exception {
      Object target = new Object();
      MO mo = method("app/Deep", "run", 6, FRWA.WRITE);
      int before = contentions().getRaces().getRace().size();

      // run() calls itself once and the inner call returns; the outer call goes on into block 6
      int after = racesAfter(target, mo, 6, () -> {
         // The inner call enters and leaves, and the outer call's record must then still be on the
         // stack for block 6.
         CSide.cN(Thread.currentThread(), target, mo, 0);
         CSide.cE(Thread.currentThread(), target, mo, -1);
         CSide.cB(Thread.currentThread(), target, mo, 6);
      });

      assertEquals(before + 1, after);
   }

   @Test
   void basicRaceThatCannotBeSortedHoldsUpNoOtherRace() throws Exception {
      KlassObject ko = new KlassObject();
      ko.setClassName("Lapp/Sorted;");
      // Registers app/Sorted with fields a and b, so those two basic races can be settled from the
      // Repository.
      for (String name : new String[] {"a", "b"}) {
         ValueMember vm = new ValueMember();
         vm.setName(name);
         ko.addMemberField(vm);
      }
      Repository.addClassToRepository1(ko);
      ObjectFactory factory = new ObjectFactory();
      // This handler adds to the same CSide report that contentions() reads.
      RaceReportHandler handler = new RaceReportHandler(factory);
      // the middle one is a reflective access, named "<method hash>_r_<R>" without a '/'
      for (String field : new String[] {"app/Sorted/a", "12345_r_1", "app/Sorted/b"}) {
         Contentions.Races.Race race = factory.createContentionsRacesRace();
         race.setField(field);
         race.setKey(field);
         race.setDna("A");
         // Key and field are the same string and all dna strings are "A", so the races differ only
         // by field.
         handler.addRace(race);
      }

      // Flushed twice. Each of a and b must still appear exactly once, so the second flush must
      // not pass them on again.
      handler.flush();
      handler.flush();

      int a = 0, b = 0;
      for (Contentions.Races.Race race : contentions().getRaces().getRace()) {
         a += race.getField().equals("app/Sorted/a") ? 1 : 0;
         b += race.getField().equals("app/Sorted/b") ? 1 : 0;
      }
      assertEquals(1, a, "a conflict-free race is passed on once");
      assertEquals(1, b, "a race after the reflective one is passed on too");
   }

   @Test
   void jarIsRecordedAfterAClassOfTheBootstrapLoader() throws Exception {
      File run = Files.createTempDirectory("cside-jars").toFile();
      File runstat = new File(run, ".runstat");
      // The collector reads and rewrites this .runstat, which starts with only its working_dir
      // line.
      Files.writeString(runstat.toPath(), "working_dir=" + run.getPath() + "\n");
      JarPathCollector collector = new JarPathCollector();
      collector.addJarPaths("", run.getPath(), run.getPath());
      // java/lang/String comes from the bootstrap loader. The JUnit class after it comes from a
      // jar, and that jar must still be recorded.
      collector.enqueue("Ljava/lang/String;", null);
      collector.enqueue("Lorg/junit/jupiter/api/Test;", null);

      // The canonical path of the jar that holds the JUnit Test annotation is the entry expected
      // below.
      String jar = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getCanonicalPath();
      String text = "";
      // Polls up to 50 times at 100 ms, five seconds in all, because the collector writes to the
      // file on its own schedule.
      for (int i = 0; i < 50 && !text.contains(jar); i++) {
         Thread.sleep(100);
         text = Files.readString(runstat.toPath());
      }
      assertTrue(text.contains("extra_jars=" + jar), text);
   }

   @Test
   void readsOnlyBlockIsSettledWithoutReport() throws Exception {
      Object target = new Object();
      // The member is a READ, so both threads only read app/Reader/count.
      MO mo = method("app/Reader", "run", 5, FRWA.READ);
      int before = contentions().getRaces().getRace().size();

      int after = racesAfter(target, mo, 5, () -> CSide.cB(Thread.currentThread(), target, mo, 5));

      assertEquals(before, after);
      // no write recorded: the location pair is settled as "no race"
      assertEquals(5, DnsResultCache.getResult(DnsResultCache.forIndex, DnsResultCache.doIndex));
   }
}
