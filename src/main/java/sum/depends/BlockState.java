/*
 * Holds the mutable record of one block found while scanning a method: branch targets, offsets, a
 * type from MSBDTEnum, a copied FrameStack, an optional FrameSnapshot and label and name strings.
 * The constructor fixes most offsets, while setters let later scanning update the byte and long
 * offsets, type, state, label, name, counter and line. The two boolean flags start false and can
 * only be switched on, through markMonitorExited and markFlagged.
 */
package sum.depends;

class BlockState {
    int gotoTarget;
    int marker;
    int ifTarget;
    int byteOffset;
    int elseTarget;
    int blockStart;
    int blockEnd;
    int depth;
    int startOffset;
    int longOffset;
    int endOffset;
    boolean monitorExited;
    boolean flagged;
    int counter;
    int slotIndex;
    int lineNumber;
    String returnType;
    MSBDTEnum type;
    FrameStack context;
    String label;
    FrameSnapshot state;
    String name;

    /**
     * The parameter order differs from the field order, so callers must pass arguments in the
     * order declared here. marker and counter start at -1 and state at null whatever the arguments
     * are.
     */
    BlockState(int ifTarget, int byteOffset, int elseTarget, int blockStart, int startOffset, MSBDTEnum type, FrameStack context,
               int longOffset, int endOffset, int slotIndex, int blockEnd, int depth, String returnType, int gotoTarget) {

        marker = -1;
        this.gotoTarget = gotoTarget;
        this.blockEnd = blockEnd;
        this.depth = depth;
        this.ifTarget = ifTarget;
        this.byteOffset = byteOffset;
        this.elseTarget = elseTarget;
        this.blockStart = blockStart;
        this.startOffset = startOffset;
        this.slotIndex = slotIndex;
        this.longOffset = longOffset;
        this.type = type;

        // The block keeps a new FrameStack built from context rather than the caller's object; a
        // null context leaves the field null.
        if (context != null) this.context = new FrameStack(context);

        monitorExited = false;

        flagged = false;
        this.endOffset = endOffset;
        counter = -1;
        state = null;
        // A null returnType leaves the field at its default null.
        if (returnType != null)
            this.returnType = returnType;
    }

    protected void setState(FrameSnapshot state) {
        this.state = state;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns -1 until setCounter is called.
     */
    protected final int getCounter() {
        return counter;
    }

    protected final void setCounter(int counter) {
        this.counter = counter;
    }

    int getByteOffset() {
        return byteOffset;
    }

    void setByteOffset(int byteOffset) {
        this.byteOffset = byteOffset;
    }

    int getIfTarget() {
        return ifTarget;
    }

    int getElseTarget() {
        return elseTarget;
    }

    int getLongOffset() {
        return longOffset;
    }

    void setLongOffset(int longOffset) {
        this.longOffset = longOffset;
    }

    int getBlockEnd() {
        return blockStart;
    }

    int getStartOffset() {
        return startOffset;
    }

    int getSlotIndex() {
        return slotIndex;
    }

    FrameStack getContext() {
        return context;
    }

    MSBDTEnum getType() {
        return type;
    }

    void setType(MSBDTEnum type) {
        this.type = type;
    }

    boolean isMonitorExited() {
        return monitorExited;
    }

    /**
     * One-way: nothing in this class sets monitorExited back to false.
     */
    void markMonitorExited() {
        monitorExited = true;
    }

    boolean isFlagged() {
        return flagged;
    }

    void markFlagged() {
        flagged = true;
    }

    String getLabel() {
        return label;
    }

    int getDepth() {
        return blockEnd;
    }

    FrameSnapshot getState() {
        return state;
    }

    protected void setLineNumber(int line) {
        lineNumber = line;
    }

    void setName(String name) {
        this.name = name;
    }

	String getName() {
		return name;
	}
}
