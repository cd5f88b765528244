/*
 * Keeps static shared state: results stored under an order-independent pair of indices, and a
 * numbering that gives each method-and-index key a stable loop number, with the latest number
 * recorded in forIndex or doIndex.
 */
package sum.cside;

class DnsResultCache {
   static int forIndex = -1, doIndex = -1;
   private static DnsResult dnsResult = new DnsResult();
   static int counter = 0;
   private static DnsHashMap indexMap = new DnsHashMap();

   /**
    * Puts the smaller index first, so (5, 3) and (3, 5) both give "3_5" and share one result.
    */
   static String makeKey(int indexFor, int indexDo) {
      String key = null;

      if (indexFor <= indexDo) {
            StringBuilder sb = new StringBuilder(String.valueOf(indexFor));
         sb.append("_");
         sb.append(String.valueOf(indexDo));
            key = sb.toString();
      }
      else {
            StringBuilder sb = new StringBuilder(String.valueOf(indexDo));
         sb.append("_");
         sb.append(String.valueOf(indexFor));
         key = sb.toString();
      }
      return key;
   }

   static void putResult(int indexFor, int indexDo, int result) {
      dnsResult.put(makeKey(indexFor, indexDo), new Integer(result));
   }

   /**
    * An absent key yields 0; a stored value outside the checked range throws instead of being
    * returned.
    */
   static int getResult(int indexFor, int indexDo) {
      int result = 0;
      String key = makeKey(indexFor, indexDo);
      Integer obj = dnsResult.get(key);

      if (obj != null) {
         result = obj.intValue();
      }

      if ((9 < result) || (result < 0)) {
         throw new RuntimeException("results of the getDnsResult() must be from 0 to 8");
      }

      return result;
   }

   static void registerIndex(MO mo, int index, int loopType) {
      int loopIndex = -1;
      String methodId = HashKeyBuilder.buildKey(mo, index);
      Integer regLoopIndex = indexMap.get(methodId);

      if (regLoopIndex != null) { // already exists
         loopIndex = regLoopIndex.intValue();
      } else {
         // Numbers start at 1 because counter begins at 0, and a key seen before keeps its first
         // number.
         loopIndex = ++counter;
         indexMap.put(methodId, counter);
      }

      if (loopType == 1) {
         forIndex = loopIndex;
      } else {
         doIndex = loopIndex;
      }
   }
}
