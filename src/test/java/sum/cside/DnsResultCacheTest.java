package sum.cside;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The verdict cache: each (method, block) gets one number, a pair of locations one verdict.
 */
class DnsResultCacheTest {

   @Test
   void pairKeepsItsVerdictInEitherOrder() {
      MO a = RaceCheckTest.method("app/CacheA", "m", 1, FRWA.WRITE);
      MO b = RaceCheckTest.method("app/CacheB", "n", 2, FRWA.WRITE);

      // new locations: nothing is known yet
      assertEquals(0, CSide.checkOrderCode(a, 1, b, 2));
      int first = DnsResultCache.forIndex;
      int second = DnsResultCache.doIndex;
      assertNotEquals(first, second);
      DnsResultCache.putResult(first, second, 7);

      assertEquals(7, CSide.checkOrderCode(a, 1, b, 2));
      assertEquals(7, CSide.checkOrderCode(b, 2, a, 1));
      assertEquals(second, DnsResultCache.forIndex);
      // another block of the same method is another location
      assertEquals(0, CSide.checkOrderCode(a, 3, b, 2));
   }

   @Test
   void verdictOutsideTheCodesIsRejected() {
      DnsResultCache.putResult(1000, 1001, 10);
      assertThrows(RuntimeException.class, () -> DnsResultCache.getResult(1001, 1000));
   }
}
