/*
 * Collects per-method instrumentation data for one class, keyed by a uuid string and stored as
 * MethodInfoBase objects, together with the class owner, superclass name and class version. Most
 * mutators create the MethodInfoBase on first use, so callers can add ranges, pairs, sync blocks,
 * params, indices and entry or exit marks in any order. setLastIndex instead needs the entry to
 * exist already, for example through ensureMethod. removeIfEmpty prunes entries that ended up
 * holding none of the data it checks.
 */
package sum.depends;

import java.util.ArrayList;
import java.util.HashMap;

import sum.cside.AccessingMember;

public class InstrumentRegistry {

    /**
     * Keyed by method uuid; each value is created lazily by the mutators below, all of which
     * repeat the same get-or-create step before delegating.
     */
    private HashMap<String, MethodInfoBase> table = new HashMap<String, MethodInfoBase>();
    private String owner;
    private String superName;
    private int classVersion;

    protected InstrumentRegistry(String owner, String superName, int classVersion) {
        this.owner = owner;
        this.superName = superName;
        this.classVersion = classVersion;
    }

    public String getOwner() {
        return owner;
    }

    public String getSuperName() {
        return superName;
    }

    public final int getClassVersion() {
        return classVersion;
    }

    /**
     * Throws NullPointerException when uuid has no entry yet; the put afterwards stores the same
     * object again under the same key.
     */
    public void setLastIndex(String uuid, int index) throws Exception {
        MethodInfoBase obj = table.get(uuid);
        obj.addId(index);
        table.put(uuid, obj);
    }

    /**
     * Only creates the entry; an existing entry is left as it is.
     */
    public void ensureMethod(String uuid) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
    }

    /**
     * Returns null for an unknown uuid, unlike the mutators, which create the entry.
     */
    MethodInfoBase getMethod(String index) {
        return table.get(index);
    }

    void addRange(String uuid, int start, int end) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
        obj.addRange(start, end);
    }

    void addPair(String uuid, int start, int end) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
        obj.addPair(start, end);
    }

    void setDetails(String uuid, ArrayList<BlockState> blocks) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
        obj.setSyncBlocks(blocks);
    }

    protected void setParams(String uuid, AccessingMember[] list) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
        obj.setArray(list);
    }

    void markEntered(String uuid) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
        obj.markEntered();
    }

    void markExited(String uuid) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
        obj.markExited();
    }

    void setIndices(String uuid, ArrayList<Integer> list) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
        obj.setElseList(list);
    }

    void markAllFinal(String uuid) {
        MethodInfoBase obj = table.get(uuid);
        if (null == obj) {
            obj = new MethodInfoBase();
            table.put(uuid, obj);
        }
        obj.markAllFinal();
    }

    /**
     * Removes the entry only when it has no sync blocks, no reflective lookups and no indices
     * list. An unknown uuid is skipped.
     */
    void removeIfEmpty(String uuid) {
        MethodInfoBase obj = table.get(uuid);
        if (obj != null && obj.hasNoSyncBlocks() && !obj.hasReflectPairs()) {
            // Checked only after the other two conditions; an indices list that is empty but not
            // null keeps the entry.
            if (obj.getElseList() == null) {
                table.remove(uuid);
            }
        }
    }
}
