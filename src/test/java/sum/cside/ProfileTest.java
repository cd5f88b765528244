/*
 * Registers one class with two methods in the Repository and gives only one of them invocation
 * counts and accumulated time. It then writes the profile file and checks the XML. The called
 * method must appear with owner, name, signature, call count and time, and the idle method must be
 * left out.
 */
package sum.cside;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The profile written from the methods in the repository: call count and time per called method.
 */
class ProfileTest {

   @Test
   void calledMethodsAreWrittenWithCountAndTime() throws Exception {
      KlassObject ko = new KlassObject();
      ko.setClassName("Lapp/Prof;");
      MO called = RaceCheckTest.method("app/Prof", "work", 3, FRWA.WRITE);
      called.ownerKlass = ko;
      // Computed after ownerKlass is set, as in the RaceCheckTest helper.
      called.calculateQualifiedHashValue();
      MO idle = RaceCheckTest.method("app/Prof", "idle", 4, FRWA.WRITE);
      idle.ownerKlass = ko;
      idle.calculateQualifiedHashValue();
      ko.addKlassMethod(called);
      ko.addKlassMethod(idle);
      Repository.addClassToRepository1(ko);

      // what the light-mode entry and return hooks record: two calls, 3 ms in all
      called.incrementInvocations();
      called.incrementInvocations();
      // 3,000,000 units appear below as <time>3.0</time>, so one unit here is a millionth of the
      // written time.
      called.addExtraCount(3000000L);

      File pro = new File(Files.createTempDirectory("cside-pro").toFile(), "Main.pro");
      // The returned stamp must be positive. The 0L passed in is the second argument the writer
      // takes.
      long stamp = Repository.writeProfile(pro.getPath(), 0L);

      assertTrue(stamp > 0);
      String xml = new String(Files.readAllBytes(pro.toPath()));
      // The class was registered as "Lapp/Prof;" but is written as "Lapp.Prof;", with slashes
      // turned into dots.
      assertTrue(xml.contains("<owner>Lapp.Prof;</owner>"), xml);
      assertTrue(xml.contains("<name>work</name>") && xml.contains("<sign>()V</sign>"), xml);
      assertTrue(xml.contains("<execution>2</execution>"), xml);
      assertTrue(xml.contains("<time>3.0</time>"), xml);
      assertFalse(xml.contains("<name>idle</name>"), xml);
   }
}
