/*
 * Maps an int method index to a PairRef in a HashMap; put replaces an existing entry, and get
 * returns null when the index is absent.
 */
package sum.cside;

import java.util.HashMap;

class AmoOorElementMap {
  HashMap<Integer, PairRef> indexMap;
  AmoOorElementMap() {
    indexMap = new HashMap<Integer, PairRef>();
  }

  void put(int methodIndex, PairRef ref) {
    indexMap.put(methodIndex, ref);
  }

  PairRef get(int i) {
    return indexMap.get(i);
  }
}
