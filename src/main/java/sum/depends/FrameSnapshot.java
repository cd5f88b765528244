/*
 * Captures a method's name, descriptor, signature, access, max stack and max locals, plus one
 * boolean flag, so these values can be stored and copied into a new snapshot.
 */
package sum.depends;

public class FrameSnapshot {
    private String name;
    private String descriptor;
    private String signature;
    private int access;
    private boolean flagged;
    private int maxStack;
    private int maxLocals;

    FrameSnapshot() {
    }

    /**
     * Copies every field from other, including the flag; other must not be null.
     */
    FrameSnapshot(FrameSnapshot other) {

        access = other.getAccess();
        name = other.getName();
        descriptor = other.getDescriptor();
        signature = other.getSignature();
        flagged = other.isFlagged();
        maxStack = other.getMaxStack();
        maxLocals = other.getMaxLocals();
    }

    /**
     * Leaves flagged unchanged; only setFlagged changes it.
     */
    void set(String descriptor, String name, String signature, int access, int maxStack, int maxLocals) {

        this.access = access;
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
    }

    String getSignature() {
        return signature;
    }

    String getName() {
        return name;
    }

    String getDescriptor() {
        return descriptor;
    }

    int getAccess() {
        return access;
    }

    /**
     * Sets access to -6, the same value LockTracker.recordState uses when it has no state; flagged
     * is not cleared here.
     */
    void reset() {
        access = -6;
        name = null;
        descriptor = null;
        signature = null;
        maxStack = 0;
        maxLocals = 0;
    }

    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    boolean isFlagged() {
        return flagged;
    }

    int getMaxStack() {
        return maxStack;
    }

    int getMaxLocals() {
        return maxLocals;
    }
}
