package sum.cside;

import java.util.HashMap;

class KlassObjectMap {
  private HashMap<String, KlassObject> classMap; // All target object should be keyed with their own class names

  KlassObjectMap() {
    classMap = new HashMap<String, KlassObject>();
  }

  /**
   * Keyed by class name, so a later object with the same name replaces the earlier one.
   */
  void put(KlassObject klass) {
    String className = klass.getClassName();
    classMap.put(className, klass);
  }

  KlassObject get(String className) {
    return classMap.get(className);
  }

  /**
   * Names come back in no set order. An empty map gives an empty array.
   */
  String[] getClassNames() {
    return classMap.keySet().toArray(new String[0]);
  }
}
