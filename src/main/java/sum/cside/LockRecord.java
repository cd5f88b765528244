/*
 * Records one method's lock activity: its MO, a weak reference to an object, a frame depth and a
 * label, plus lazily created per-index lock data and a log of the locks taken. The log holds locks
 * weakly, so recording them does not keep them alive, and describe turns it into one line of text.
 */
package sum.cside;

import java.lang.ref.WeakReference;

class LockRecord {
  protected MO method; // owning method
  private WeakReference ref;
  protected AmoOorElementMap lockMap; // lock-related data, indexed by method index
  private WeakRefList lockLog; // weak references to the locks taken
  private int frame; // frame depth
  private String label;
  private WeakObjectLookup weakLocks; // weakly held objects used for lock lookup
  protected int slot;
  /**
   * Set by mark and cleared by unmark; it starts false.
   */
  private boolean marked;

  LockRecord(MO method, WeakReference ref, int frame, String label, WeakObjectLookup weakObjs) {
    this.method = method;
    this.ref = ref;
    this.frame = frame;
    this.label = label;
    weakLocks = weakObjs;
  }

  protected void mark() {
    marked = true;
  }

  protected void unmark() {
    marked = false;
  }

  protected boolean isMarked() {
    return marked;
  }

  MO getMethod() {
    return method;
  }

  int getDepth() {
    return frame;
  }

  Object getRef() {
    // Null both when no reference was given and when its object has been collected.
    return (ref == null) ? null : ref.get();
  }

  WeakObjectLookup getWeakLocks() {
    return weakLocks;
  }

  /**
   * Returns null while no lock has been logged. Otherwise the owner class name loses its first and
   * last characters, e.g. "Lcom/x/Y;" gives "com.x.Y", followed by the method name, depth and lock
   * log.
   */
  protected final String describe() {
    String detail = getLockLog();

    if (detail != null) {
      StringBuilder sb = new StringBuilder();
      String hostClassName = method.getOwnerKlass().getClassName();
      sb.append(hostClassName.substring(1, hostClassName.length() - 1).replace("/", ".")); // '.' replaces '/'
      sb.append(" ").append(method.getMethodName()).append(" ").append(frame).append(" locksToStr=").append(detail);
      return sb.toString();
    }

    return null;
  }

  // Setter methods
  void setDepth(int depth) {
    frame = depth;
  }

  AmoOorElementMap getLockMap() {
    return lockMap;
  }

  /**
   * The map is created on first use, so getLockMap returns null until a lock has been put.
   */
  void putLock(int methodIndex, PairRef ref) {
    if (lockMap == null) {
      lockMap = new AmoOorElementMap();
    }
    lockMap.put(methodIndex, ref);
  }

  void addLockRef(Object obj) {
    if (lockLog == null) {
      lockLog = new WeakRefList();
    }
    lockLog.add(new WeakReference(obj));
  }

  void removeLock(Object obj) {
    if (lockLog != null) {
      lockLog.remove(obj);
    }
  }

  String getLabel() {
    return label;
  }

  String getLockLog() {
    return (lockLog != null) ? lockLog.describe() : null;
  }
}
