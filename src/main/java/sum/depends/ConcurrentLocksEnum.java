/*
 * Lists the steps used when following lock, tryLock and tryAcquire calls, through result variable,
 * loading, label and unlock.
 */
package sum.depends;

enum ConcurrentLocksEnum {
    NONE,
    LOCK,
    LOCK_Q,
    TRYLOCK,
    TRYLOCK_Q,
    TRY_ACQUIRE,
    TRYLOCK_RESULT_VARNR_SET,
    TRY_ACQUIRE_RESULT_VARNR_SET,
    TRYLOCK_RESULT_LOADED,
    TRY_ACQUIRE_RESULT_LOADED,
    LOCK_LABEL_NEXT,
    TRY_ACQUIRED_LABEL_NEXT,
    UNLOCKED
}
