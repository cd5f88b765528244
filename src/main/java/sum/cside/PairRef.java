/*
 * Pairs an accessing member with a weak reference; getReferent returns the referent, or null once
 * it has been cleared.
 */
package sum.cside;

import java.lang.ref.WeakReference;

class PairRef {
  AccessingMember member;
  WeakReference reference;

  PairRef(AccessingMember am, WeakReference ref) {
    this.member = am;
    this.reference = ref;
  }

  AccessingMember getMember() {
    return this.member;
  }

  Object getReferent() {
    return this.reference.get();
  }
}
