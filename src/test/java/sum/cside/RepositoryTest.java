/*
 * Registers a class with a volatile field, a final field and a plain field. It then checks that
 * Repository fills a two-slot array per field, with [0] set for volatile and [1] for final, and
 * returns true. For an unknown class it returns false.
 */
package sum.cside;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The field facts that settle basic race reports: [0] volatile, [1] final.
 */
class RepositoryTest {

   /**
    * Builds a field with the given modifiers. Only the name is used to look it up later.
    */
   private static ValueMember field(String name, boolean isVolatile, boolean isFinal) {
      ValueMember vm = new ValueMember();
      vm.setName(name);
      vm.setVolatile(isVolatile);
      vm.setFinal(isFinal);
      return vm;
   }

   @Test
   void volatileAndFinalFieldsAreTold() throws Exception {
      KlassObject ko = new KlassObject();
      ko.setClassName("Lapp/Fields;");
      ko.addMemberField(field("v", true, false));
      ko.addMemberField(field("f", false, true));
      ko.addMemberField(field("p", false, false));
      Repository.addClassToRepository1(ko);

      // Each array starts all false, so the call must set the matching slot for that field.
      boolean[] v = new boolean[2];
      boolean[] f = new boolean[2];
      boolean[] p = new boolean[2];
      assertTrue(Repository.checkisFieldVolatileOrFinal("Lapp/Fields;", "v", v));
      assertTrue(Repository.checkisFieldVolatileOrFinal("Lapp/Fields;", "f", f));
      // A plain field is still a known field: true comes back with both slots left false.
      assertTrue(Repository.checkisFieldVolatileOrFinal("Lapp/Fields;", "p", p));
      assertArrayEquals(new boolean[] {true, false}, v);
      assertArrayEquals(new boolean[] {false, true}, f);
      assertArrayEquals(new boolean[] {false, false}, p);
      // an unknown class leaves the race to be settled later
      assertFalse(Repository.checkisFieldVolatileOrFinal("Lapp/Unknown;", "v", new boolean[2]));
   }
}
