/*
 * Wraps a HashSet of strings; adding a name twice keeps one copy, and null is accepted.
 */
package sum.cside;

import java.util.HashSet;
import java.util.Set;

class StringSet {
   private Set<String> names;

   StringSet() {
      names = new HashSet<String> ();
   }

   void addName(String name) {
      names.add(name);
   }

   boolean containsName(String name) {
      return names.contains(name);
   }
}
