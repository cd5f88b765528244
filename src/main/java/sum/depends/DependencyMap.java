package sum.depends;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keyed collection of entries used by dependency analysis.
 */
class DependencyMap {

    private HashMap<String, ThreadState> entries = new HashMap<String, ThreadState>();

    public DependencyMap() {}

    public void clear() {
        entries.clear();
    }


    public void addEntry(String threadName, int index, boolean isStarted, boolean isContainer, int mask,
            int lockDepth) {
        entries.put(threadName, new ThreadState(index, isStarted, isContainer, mask, lockDepth));
    }

    public void addEntryWithValue(String threadName, int index, int caseValue, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, true, mask, lockDepth);

        entry.enterMonitor(caseValue);
        entries.put(threadName, entry);
    }

    protected void addFlaggedEntry(String threadName, int index, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, true, mask, lockDepth);
        entry.markHeldByCurrentThread();
        entries.put(threadName, entry);
    }

    protected void addLongEntry(String threadName , int index, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, true, mask, lockDepth);
        entry.markAfterWait();
        entries.put(threadName, entry);
    }

    protected void addTryEntry(String threadName , int index, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, true, mask, lockDepth);
        entry.markAfterJoin();
        entries.put(threadName, entry);
    }

    public void resetOthers(int index) {
        Collection<ThreadState> objs = entries.values();

        for(ThreadState entry: objs) {
            if (entry.getIndex() != index) {
                entry.deactivate();
            }
        }
    }

    void addNonOwnedEntry(String threadName, int index, int mask, int lockDepth) {
        ThreadState entry = new ThreadState(index, true, false, mask, lockDepth);

        entry.markAfterMonitorExit();
        entries.put(threadName, entry);
    }

    public Collection<ThreadState> getEntries() {
        return entries.values();
    }

    public ThreadState getEntry(String name) {
        return entries.get(name);
    }

    MemberBinding findMatchingEntry(int lockId) {
        Set<Map.Entry<String, ThreadState>> pairs = entries.entrySet();

        for(Map.Entry<String, ThreadState> pair: pairs) {
            ThreadState entry = pair.getValue();
            int index = entry.getIndex();

            if(index == lockId)
                return new MemberBinding(entry, pair.getKey());
        }

        return null;
    }

    protected ThreadState findEntryByCase(int lockId) {
    	Collection<ThreadState> objs = entries.values();

    	for(ThreadState entry: objs) {
    		if(entry.getLockDepth() == lockId)
    			return entry;
    	}

    	return null;
    }

    String findKeyByIndex(int index) {
        Set<String> keys = entries.keySet();
        int lockId = index - 1;

        for(String key: keys) {
            ThreadState entry = entries.get(key);

            if(entry.getLockId() == lockId)
                return key;
        }

        return null;
    }
}
