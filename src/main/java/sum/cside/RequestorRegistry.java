/*
 * Groups MoRequestor records under an integer key, at most one per equal method object within each
 * key, and each record collects the depths passed to addRequestor for it. getRequestors returns
 * null for a key that was never added, and otherwise returns the live list rather than a copy.
 */
package sum.cside;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages method object requestors by key.
 * 
 *
 */
public class RequestorRegistry {
  private HashMap<Integer, ArrayList<MoRequestor>> requestorsByKey;

  protected RequestorRegistry() {
    super();
    requestorsByKey = new HashMap<Integer, ArrayList<MoRequestor>>();
  }

  public ArrayList<MoRequestor> getRequestors(int key) {
    return requestorsByKey.get(key);
  }

  public void addRequestor(int key, MO mo, int depth) {
    ArrayList<MoRequestor> al = requestorsByKey.get(key);
    if (null != al) {
      MoRequestor mr = null;
      // Owners are matched with equals, so a repeated MO appends its depth to the existing record;
      // duplicate depths are kept.
      for (MoRequestor m : al) {
        if (m.getOwner().equals(mo)) {
          mr = m;
          break;
        }
      }
      if (mr == null) {
        mr = new MoRequestor(mo);
        mr.addDepth(depth);
        al.add(mr);
      } else {
        mr.addDepth(depth);
      }
    } else {
      al = new ArrayList<MoRequestor>();
      MoRequestor mr = new MoRequestor(mo);
      mr.addDepth(depth);
      al.add(mr);
      requestorsByKey.put(key, al);
    }
  }
}
