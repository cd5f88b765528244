/*
 * Follows short instruction sequences around a lock call by comparing each new pc with remembered
 * positions. For each nesting level it records what the lock refers to: a pending name, a
 * FrameSnapshot or the lock offset as a string. recordState and setPendingName feed it positions.
 * recordLock decides whether the sequence is still contiguous and either stores an entry or
 * resets, and resolveLabel later replaces a -1 placeholder entry. The constructor also runs reset.
 */
package sum.depends;

import java.util.HashMap;

public class LockTracker {
    /**
     * Values have mixed types, String, FrameSnapshot or Integer, keyed by level.
     */
    HashMap<Integer, Object> entries = new HashMap<>();
    int startPc;
    int lastPc;
    int lockOffset;
    int lastState;
    int endPc;
    String pendingName;
    FrameSnapshot pendingState;

    LockTracker() {
        reset();
    }

    final void reset() {
        entries.clear();
        // Example: with startPc at -3, startPc+1 is -2 and startPc+2 is -1, and no real pc equals
        // either of them.
        startPc = -3;
        lastPc = startPc;
        endPc = startPc;
        lockOffset = -1;
        lastState = 0;
        pendingState = null;
    }

    void startRegion(int startPos, int pc) {
        lockOffset = startPos;
        startPc = pc;
        lastPc = -3;
        pendingState = null;
    }

    /**
     * Keeps lastPc at pc only when pc sits just after a known point: one or two past startPc, two
     * past endPc, three past the opcode value, or three or five past the state's access. Otherwise
     * lastPc goes back to -3. Example: with access 4, pc 7 or 9 also stores the state as
     * pendingState. A null state uses access -6.
     */
    void recordState(int pc, int opcode, FrameSnapshot state, int stackSize) {
        lastState = stackSize;
        int access = state != null ? state.getAccess() : -6;
        if (pc == startPc + 1 || pc == endPc + 2 || pc == startPc + 2
                || pc == opcode + 3 || pc == access + 3 || pc == access + 5) {
            lastPc = pc;
            if (pc == access + 3 || pc == access + 5) {
                pendingState = state;
            }
        } else {
            lastPc = -3;
        }
    }

    /**
     * The chain counts as broken unless pc is one past lastPc or startPc or three past endPc, or
     * op is one or two past the instruction count of the top stack entry. A break resets
     * everything and records only op in lastState.
     */
    void recordLock(int level, int pc, FrameStack stack, int op) {
        boolean reset = false;
        if (pc != lastPc + 1 && pc != startPc + 1 && pc != endPc + 3) {
            reset = true;
            if (stack != null && stack.size() > 0) {
                int index = stack.top().getInstructionCount();
                if (op == index + 1 || op == index + 2) {
                    reset = false;
                }
            }
        }
        if (reset) {
            reset();
            lastState = op;
            return;
        } else if (pc == endPc + 3) {
            entries.put(level, pendingName);
        } else if (pendingState != null) {
            boolean flagSet = false;
            if (stack != null && stack.size() > 0) {
                for (MemberRef frameState : stack.getEntries()) {
                    if (frameState.isSynthetic()) {
                        flagSet = true;
                        break;
                    }
                }
            }
            pendingState.setFlagged(flagSet);
            entries.put(level, pendingState);
        } else if (stack != null && stack.size() > 0) {
            int index = stack.top().getInstructionCount();
            if (op != index + 1 && op != index + 2) {
                reset();
            } else {
                // After reset lockOffset is -1, so this can store "-1", the placeholder that
                // resolveLabel later replaces.
                entries.put(level, String.valueOf(lockOffset));
            }
        } else {
            entries.put(level, String.valueOf(lockOffset));
        }
        lastState = op;
    }

    /**
     * Marks pc as the end position, so recordLock at pc+3 stores this name.
     */
    void setPendingName(int pc, String name) {
        endPc = pc;
        pendingName = name;
    }

    /**
     * Acts only when op is exactly one past the last op recorded by recordLock. The first entry in
     * HashMap order that holds -1, as a String or an Integer, is given levelPlus2.
     */
    void resolveLabel(int levelPlus2, int level, int op) {
        if (op == lastState + 1) {
            for (Integer key : entries.keySet()) {
                Object data = entries.get(key);
                if (data instanceof String && data.equals("-1")) {
                    entries.put(key, levelPlus2);
                    break;
                } else if (data instanceof Integer && ((Integer) data).intValue() == -1) {
                    entries.put(key, levelPlus2);
                    break;
                }
            }
        }
    }
}
