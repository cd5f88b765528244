/*
 * Per-method record of analysis results: sync block states searched by one key each, two lists of
 * int pairs looked up by their first value, an id list, an else list and three flags. Setters
 * store the caller's lists and array as given. Each find method scans syncBlocks in list order and
 * returns the first match, or null when none matches or no list was set; the pair lookups return
 * -1 when nothing matches.
 */
package sum.depends;

import java.util.ArrayList;

import sum.cside.AccessingMember;

class MethodInfoBase {

    /**
     * Kept in insertion order with duplicates allowed; getIds returns this live list.
     */
    protected ArrayList<Integer> ids = new ArrayList<Integer>();
    private ArrayList<IntPair> firstPairs = new ArrayList<IntPair>();
    private ArrayList<IntPair> secondPairs = new ArrayList<IntPair>();
    private ArrayList<BlockState> syncBlocks;
    private ArrayList<Integer> elseList;
    private int currentIndex = -1;
    private AccessingMember[] members = null;

    /**
     * markExited sets touched and markEntered sets guardDisabled; nothing in this class clears any
     * of the three flags.
     */
    private boolean touched;
    private boolean allFinal;
    private boolean guardDisabled;

    protected MethodInfoBase() {
    }

    void markEntered() {
        guardDisabled = true;
    }

    boolean isGuardDisabled() {
        return guardDisabled;
    }

    void markExited() {
        touched = true;
    }

    void markAllFinal() {
        allFinal = true;
    }

    boolean isAllFinal() {
        return allFinal;
    }

    void setElseList(ArrayList<Integer> list) {
        elseList = list;
    }

    ArrayList<Integer> getElseList() {
        return elseList;
    }

    void setArray(AccessingMember[] accesses) {
        this.members = accesses;
    }

    void setSyncBlocks(ArrayList<BlockState> syncBlocks) {
        this.syncBlocks = syncBlocks;
    }

    /**
     * A null list and an empty one both count as having no sync blocks.
     */
    protected boolean hasNoSyncBlocks() {
        if (syncBlocks == null) {
            return true;
        }
        return syncBlocks.isEmpty();
    }

    BlockState findByMonitorEnter(int depth) {
        BlockState state = null;
        if (syncBlocks != null) {
            for (BlockState next : syncBlocks) {
                if (next.getDepth() == depth) {
                    state = next;
                    break;
                }
            }
        }
        return state;
    }

    /**
     * A single block whose ifTarget equals startOffset is returned as is, without checking its
     * flag or end. With two or more matches, the scan stops at the first unflagged one: for
     * matches [flagged, unflagged with end 12, unflagged with end 0] the result is null, and all
     * flagged also gives null.
     */
    BlockState findByLoad(int startOffset) {
        BlockState state = null;
        if (syncBlocks != null) {
            BlockState simple = null;
            ArrayList<BlockState> complex = null;
            for (BlockState next : syncBlocks) {
                if (next.getIfTarget() != startOffset) {
                    continue;
                }
                if (simple == null) {
                    simple = next;
                } else {
                    if (complex == null) {
                        complex = new ArrayList<BlockState>();
                        complex.add(simple);
                    }
                    complex.add(next);
                }
            }
            if (complex != null) {
                // several matches: the first unflagged one counts, only if its end is 0
                for (BlockState next : complex) {
                    if (next.isFlagged() == false) {
                        if (next.getBlockEnd() == 0) {
                            state = next;
                        }
                        break;
                    }
                }
            } else {
                state = simple;
            }
        }
        return state;
    }

    BlockState findByLabel(int syncEnd) {
        BlockState state = null;
        if (syncBlocks != null) {
            for (BlockState next : syncBlocks) {
                if (next.getBlockEnd() == syncEnd) {
                    state = next;
                    break;
                }
            }
        }
        return state;
    }

    protected BlockState findById(int i) {
        BlockState state = null;
        if (syncBlocks != null) {
            for (BlockState next : syncBlocks) {
                if (next.getByteOffset() == i) {
                    state = next;
                    break;
                }
            }
        }
        return state;
    }

    protected BlockState findByUnlock(int offset) {
        BlockState state = null;
        if (syncBlocks != null) {
            for (BlockState next : syncBlocks) {
                if (next.getStartOffset() == offset) {
                    state = next;
                    break;
                }
            }
        }
        return state;
    }

    protected BlockState findByLock(int jumpInfo) {
        BlockState state = null;
        if (syncBlocks != null) {

            for (BlockState next : syncBlocks) {
                if (next.getSlotIndex() == jumpInfo) {
                    state = next;
                    break;
                }
            }
        }
        return state;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public void addId(int tid) {
        ids.add(tid);
    }

    /**
     * Searches only firstPairs, which addRange fills; with duplicate targets the earliest pair
     * wins, and a stored second value of -1 cannot be told apart from no match.
     */
    int lookupFor(int target) {
        int value = -1;

        for (IntPair nip : firstPairs) {
            if (target == nip.first) {
                value = nip.second;
                break;
            }
        }
        return value;
    }

    /**
     * Same search over secondPairs, which addPair fills.
     */
    int lookupInt(int target) {
        int value = -1;

        for (IntPair nip : secondPairs) {
            if (target == nip.first) {
                value = nip.second;
                break;
            }
        }
        return value;
    }

    /**
     * Appends without checking for an existing target, so a later pair for the same target is
     * never returned by lookupFor.
     */
    void addRange(int target, int source) {
        firstPairs.add(new IntPair(target, source));
    }

    void addPair(int target, int source) {
        secondPairs.add(new IntPair(target, source));
    }

    /**
     * True when reflective field lookups were recorded; their cRGF calls are emitted in this
     * method only.
     */
    boolean hasReflectPairs() {
        return !firstPairs.isEmpty() || !secondPairs.isEmpty();
    }

    BlockState findByCall(int counter) {
        BlockState state = null;
        if (syncBlocks != null) {
            for (BlockState next : syncBlocks) {
                if (next.getCounter() == counter) {
                    state = next;
                    break;
                }
            }
        }
        return state;
    }
}
