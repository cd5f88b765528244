/*
 * Maps objects, held weakly, to a string-and-int tag, and finds an object again from a
 * "prefix:number" string.
 */
package sum.cside;

import java.util.Set;
import java.util.WeakHashMap;

import sum.util.StringAndInt;

class WeakObjectLookup {
   private WeakHashMap<Object, StringAndInt> weakMap;

   WeakObjectLookup() {
      weakMap = new WeakHashMap<Object, StringAndInt>();
   }

   void put(StringAndInt value, Object key) {
      if (weakMap == null) {
        weakMap = new WeakHashMap<Object, StringAndInt>();
      }
      weakMap.put(key, value);
   }

   /**
    * Parses the text after the last ':' as the number and returns the first key whose tag string
    * prefixes hashStr and whose int equals it, e.g. "abc:7" matches tag ("ab", 7). No ':' after
    * position 0, no match or "-1" yields null; a non-numeric suffix throws NumberFormatException.
    */
   protected Object find(String hashStr) {
      Object weakRefObj = null;
      Set<Object> keys = weakMap.keySet();

      if (keys != null) {
         int separatorPos = hashStr.lastIndexOf(":");

         if (separatorPos > 0) {
            int index = Integer.valueOf(hashStr.substring(separatorPos + 1));

            for (Object key : keys) {
               StringAndInt value = weakMap.get(key);

               if ((hashStr.startsWith(value.getStr()) == true) && index != -1 && (index == value.getInt())) {
                  weakRefObj = key;
                  break;
               }
            }
         }
      }

      return weakRefObj;
   }
}
