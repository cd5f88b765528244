/*
 * Pairs an MO with the System.nanoTime value read when the entry was created.
 */
package sum.cside;

class TimestampedEntry {
  private MO mo;
  private long nanoTime; // creation time of this entry

  TimestampedEntry(MO mo) {
    this.mo = mo;
    nanoTime = System.nanoTime();
  }

  MO getMo() {
    return mo;
  }

  long getNanoTime() {
    return nanoTime;
  }
}
