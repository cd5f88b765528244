/*
 * Records one thread-related entry: an index, lock depth and lock id, plus trying and waiting
 * flags fixed at construction. An active flag starts true and can only be cleared, and a BType
 * state changes through the mark methods. enterMonitor also stores the pc where the monitor was
 * entered.
 */
package sum.depends;

class ThreadState {

    private int index;
    private boolean active;
    private boolean trying;
    private boolean waiting;
    private int lockDepth;
    private int lockId;
    /**
     * Starts at UNKNOWN; each mark method overwrites it, so only the latest event is kept.
     */
    BType state = BType.UNKNOWN;
    private int monitorPc = -1;

    public ThreadState(int index, boolean trying, boolean waiting, int lockDepth, int lockId) {

        this.index = index;

        this.trying = trying;
        active = true;
        this.waiting = waiting;
        this.lockDepth = lockDepth;
        this.lockId = lockId;
    }

    public boolean isTrying() {
        return trying;
    }

    public int getIndex() {
        return index;
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isWaiting() {
        return waiting;
    }

    void enterMonitor(int pc) {
        monitorPc = pc;
        state = BType.MONITORENTER;
    }

    void markHeldByCurrentThread() {
        state = BType.AFTERHELD_BY_CURR_THR;
    }

    void markAfterWait() {
        state = BType.AFTERWAIT;
    }

    void markAfterJoin() {
        state = BType.AFTERJOIN;
    }

    void markAfterMonitorExit() {
        state = BType.AFTERMONITOREXIT;
    }

    BType getState() {
        return state;
    }

    protected int getLockDepth() {
        return lockDepth;
    }

    protected int getLockId() {
        return lockId;
    }
}
