package sum.depends;

import java.util.ArrayList;

public class ExecutionTracker {

    FrameStack frames = new FrameStack();
    LockTracker jumps = new LockTracker();
    /**
     * Tri-state: null until addClassConst sets TRUE; reset puts it back to null.
     */
    Boolean pending;

    void addFieldRead(String name, String desc, boolean isSynth, int access, DescriptorInfo pairs, int index) {
        frames.push(name, desc, isSynth, access, pairs, index);
    }

    void reset() {
        frames.clear();
        jumps.reset();
        pending = null;
    }

    void addClassConst(int pos, String afterLabel) {
        pending = Boolean.TRUE;
        jumps.setPendingName(pos, afterLabel);
    }

    void addDup(int ifTarget, FrameSnapshot snapshot, int elseTarget) {
        int depth = frames.getOffset();
        jumps.recordState(ifTarget, depth, snapshot, elseTarget);
    }

    void addStore(int slot, int depth, int target) {
        FrameStack stack = getLast();
        jumps.recordLock(slot, depth, stack, target);
    }

    void addLoad(int slot, int depth, int currentPos) {

        // Slot 0 restarts the frame stack with a single element for this depth and position.
        if (slot == 0) {
            frames.replaceWith(depth, currentPos);
            jumps.startRegion(slot, depth);
            return;
        }

        // Example: if the highest slot among entries is 5, a position of 8 clears the frames while
        // 7 resolves the label. With no entries maxSlot stays 0, so any position above 2 clears.
        int maxSlot = 0;

        if (frames != null) {

            ArrayList<MemberRef> entries = frames.getEntries();

            if (!entries.isEmpty()) {
                for (MemberRef e : entries) {
                    if (e.instructionCount > maxSlot) {
                        maxSlot = e.instructionCount;
                    }
                }
            }
        }

        // If the position is more than 2 above the highest used
        // slot in the known map, start clean
        if (currentPos > maxSlot + 2) {
            frames.clear();
        } else {
            jumps.resolveLabel(slot, depth, currentPos);
        }
    }

    FrameStack getLast() {
        return frames;
    }
}
