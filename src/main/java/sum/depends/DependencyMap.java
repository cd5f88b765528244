/*
 * Maps each thread name to one ThreadState. Each add method builds a fresh state, sometimes
 * switches it into one mode, and then replaces any earlier entry stored under the same name. The
 * lookups walk the values one by one, matching on index, on lock depth, or on lock id. markBlock
 * deactivates every entry whose index is not the one given.
 */
package sum.depends;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keyed collection of entries used by dependency analysis.
 */
class DependencyMap {

    /**
     * A HashMap, so a put under an existing thread name overwrites the earlier state, and the
     * order in which the scans below visit entries is unspecified.
     */
    private HashMap<String, ThreadState> entries = new HashMap<String, ThreadState>();

    public DependencyMap() {}

    public void reset() {
        entries.clear();
    }


    /**
     * Here the caller chooses both flags. The other add methods fix started to true, and fix
     * container to true except in addTryAcquiredLabel.
     */
    public void addLabel(String threadName, int index, boolean isStarted, boolean isContainer, int mask,
            int lockDepth) {
        entries.put(threadName, new ThreadState(index, isStarted, isContainer, mask, lockDepth));
    }

    public void addMonitorLabel(String threadName, int index, int caseValue, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, true, mask, lockDepth);

        // The mode is set before the put, so the entry never sits in the map without its case
        // value.
        entry.enterMonitor(caseValue);
        entries.put(threadName, entry);
    }

    protected void addHeldLabel(String threadName, int index, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, true, mask, lockDepth);
        entry.markHeldByCurrentThread();
        entries.put(threadName, entry);
    }

    protected void addWaitLabel(String threadName , int index, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, true, mask, lockDepth);
        entry.markAfterWait();
        entries.put(threadName, entry);
    }

    protected void addJoinLabel(String threadName , int index, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, true, mask, lockDepth);
        entry.markAfterJoin();
        entries.put(threadName, entry);
    }

    /**
     * Entries whose index equals the given one are left as they are. With an empty map the loop
     * does nothing.
     */
    public void markBlock(int index) {
        Collection<ThreadState> objs = entries.values();

        for(ThreadState entry: objs) {
            if (entry.getIndex() != index) {
                entry.deactivate();
            }
        }
    }

    void addTryAcquiredLabel(String threadName, int index, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, false, mask, lockDepth);

        entry.markAfterMonitorExit();
        entries.put(threadName, entry);
    }

    /**
     * Returns the map's live values view, so later adds, resets and deactivations show through it.
     */
    public Collection<ThreadState> getBlocks() {
        return entries.values();
    }

    public ThreadState findByName(String name) {
        return entries.get(name);
    }

    /**
     * Matches on getIndex and pairs the state with its name key. If several entries match, hash
     * order decides which one is returned; null is returned when none matches.
     */
    MemberBinding findByOffset(int lockId) {
        Set<Map.Entry<String, ThreadState>> pairs = entries.entrySet();

        for(Map.Entry<String, ThreadState> pair: pairs) {
            ThreadState entry = pair.getValue();
            int index = entry.getIndex();

            if(index == lockId)
                return new MemberBinding(entry, pair.getKey());
        }

        return null;
    }

    /**
     * Unlike findByOffset, this matches the argument against each entry's lock depth, not its
     * index; null is returned when nothing matches.
     */
    protected ThreadState findByLabelIndex(int lockId) {
    	Collection<ThreadState> objs = entries.values();

    	for(ThreadState entry: objs) {
    		if(entry.getLockDepth() == lockId)
    			return entry;
    	}

    	return null;
    }

    String getBlockName(int index) {
        Set<String> keys = entries.keySet();
        // Compares stored lock ids against index minus one, so index 5 finds the entry whose lock
        // id is 4.
        int lockId = index - 1;

        for(String key: keys) {
            ThreadState entry = entries.get(key);

            if(entry.getLockId() == lockId)
                return key;
        }

        return null;
    }
}
