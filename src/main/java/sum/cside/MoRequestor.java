package sum.cside;

import java.util.ArrayList;

/**
 * Records a method object (MO) and the depths at which it was
 * requested.
 *
 */
public class MoRequestor {
  private MO owner;
  private ArrayList<Integer> depths;

  /**
   * Ctor is protected; instances are created by RequestorRegistry
   */
  protected MoRequestor(MO mo) {
    owner = mo;
    depths = new ArrayList<Integer>();
  }

  /**
   * Add the given depth index to the method object (MO) requestor
   * depths list.
   */
  protected final void addDepth(int depth) {
    // Duplicates are kept, in call order.
    depths.add(depth);
  }

  /**
   * Return the method object recorded.
   */
  protected final MO getOwner() {
    return owner;
  }

  /**
   * Return the method object requested depths list.
   */
  protected final ArrayList<Integer> getDepths() {
    // Returns the live list, not a copy.
    return depths;
  }
}
