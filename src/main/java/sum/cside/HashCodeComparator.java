/*
 * Orders LockRecords by their method's fully qualified hash, largest first; the untyped compare
 * casts, so any other object throws ClassCastException.
 */
package sum.cside;

import java.util.Comparator;

class HashCodeComparator implements Comparator {
  public int compare(LockRecord locked1, LockRecord locked2) {
    MO mo1 = locked1.getMethod();
    int code1 = mo1.getFullyQualifiedHash();
    MO mo2 = locked2.getMethod();
    int code2 = mo2.getFullyQualifiedHash();
    // Compares instead of subtracting, so extreme hash values cannot overflow the result.
    return (code1 > code2 ? -1 : (code1 == code2 ? 0 : 1)); // Descending sorting ... larger values to smaller ones
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compare((LockRecord) o1, (LockRecord) o2);
  }
}
