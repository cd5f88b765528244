/*
 * Appends the index to the method's hash string, so "ab" and 12 give "ab12"; any failure is
 * printed and yields null.
 */
package sum.cside;

class HashKeyBuilder {
  static String buildKey(MO mo, int loopIndex) {
    String mapKey = null;

    try {
      StringBuilder sbuf = new StringBuilder(mo.getFullyQualifiedHashString());
      sbuf.append(String.valueOf(loopIndex)); // distinguishes entries within the same method
      mapKey = sbuf.toString();
    }
    catch (Exception ex) {
      System.err.println(ex);
    }

    return mapKey;
  }
}
