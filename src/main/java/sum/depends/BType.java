/*
 * Enumerates the states a ThreadState records around monitor, wait and join events.
 */
package sum.depends;

enum BType {
    UNKNOWN,
    MONITORENTER,
    AFTERWAIT,
    AFTERMONITOREXIT,
    AFTERJOIN,
    AFTERHELD_BY_CURR_THR
}
