/*
 * Registers the deadlock report types with JAXB: LockMarshaller builds its context from this
 * class, which reaches each model type through the return types of the create methods. Each method
 * returns a new, empty object whose lists stay null until their getters are called.
 */
package sum.util.xml.locks;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the classes of the deadlock report model (package sum.util.xml.locks).
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Deadlocks createDeadlocks() {
        return new Deadlocks();
    }

    public Deadlocks.Locks createDeadlocksLocks() {
        return new Deadlocks.Locks();
    }

    public Deadlocks.Locks.Lock createDeadlocksLocksLock() {
        return new Deadlocks.Locks.Lock();
    }

    public Deadlocks.Locks.Lock.Thread createDeadlocksLocksLockThread() {
        return new Deadlocks.Locks.Lock.Thread();
    }

    /**
     * Two distinct Object classes exist: this one under Thread, and the per-frame one under
     * Stack.Method created further down.
     */
    public Deadlocks.Locks.Lock.Thread.Object createDeadlocksLocksLockThreadObject() {
        return new Deadlocks.Locks.Lock.Thread.Object();
    }

    public Deadlocks.Locks.Lock.Thread.Stack createDeadlocksLocksLockThreadStack() {
        return new Deadlocks.Locks.Lock.Thread.Stack();
    }

    public Deadlocks.Locks.Lock.Thread.Stack.Method createDeadlocksLocksLockThreadStackMethod() {
        return new Deadlocks.Locks.Lock.Thread.Stack.Method();
    }

    public Deadlocks.Locks.Lock.Thread.Stack.Method.Object createDeadlocksLocksLockThreadStackMethodObject() {
        return new Deadlocks.Locks.Lock.Thread.Stack.Method.Object();
    }

    public Deadlocks.Locks.Lock.Thread.Synchronizers createDeadlocksLocksLockThreadSynchronizers() {
        return new Deadlocks.Locks.Lock.Thread.Synchronizers();
    }
}
