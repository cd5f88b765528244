/*
 * Declares the JAXB tree behind the deadlock report, bound by field, so a value given only a
 * setter is still written. propOrder fixes the order of child elements within each type, and each
 * list is written as repeated elements in list order. List getters create their list on first call
 * and return that same list, so a report is built by adding to them. LockMarshaller turns a filled
 * Deadlocks into an unformatted XML string.
 */
package sum.util.xml.locks;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Deadlock report: the root element "deadlocks". Each lock (one cycle) lists its threads, with the
 * lock each waits on, its stack and the synchronizers it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "locks" })
@XmlRootElement(name = "deadlocks")
public class Deadlocks {

    // required only marks the element in a generated schema; LockMarshaller sets no schema, so a
    // null locks is not rejected, just not written.
    @XmlElement(required = true)
    protected Deadlocks.Locks locks;

    public Deadlocks.Locks getLocks() {
        return locks;
    }

    public void setLocks(Deadlocks.Locks value) {
        this.locks = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "lock" })
    public static class Locks {

        // Each entry is written as its own lock element directly under locks, with no further
        // wrapper.
        protected List<Deadlocks.Locks.Lock> lock;

        public List<Deadlocks.Locks.Lock> getLock() {
            if (lock == null) {
                lock = new ArrayList<Deadlocks.Locks.Lock>();
            }
            return this.lock;
        }

        // Within Lock the simple name Thread means Lock.Thread, not java.lang.Thread, so the
        // platform class must be written out in full here.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "id", "thread" })
        public static class Lock {

            // id comes before the thread entries, as propOrder sets; it has only a setter, which
            // field binding makes enough.
            @XmlElement(required = true)
            protected String id;
            protected List<Deadlocks.Locks.Lock.Thread> thread;

            public void setId(String value) {
                this.id = value;
            }

            public List<Deadlocks.Locks.Lock.Thread> getThread() {
                if (thread == null) {
                    thread = new ArrayList<Deadlocks.Locks.Lock.Thread>();
                }
                return this.thread;
            }

            // Within Thread the simple name Object means Thread.Object, and within Stack.Method it
            // means Method.Object; java.lang.Object must be written out in full there.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "name", "id", "state", "suspended", "inNative", "object", "stack", "synchronizers" })
            public static class Thread {

                @XmlElement(required = true)
                protected String name;
                @XmlElement(required = true)
                protected String id;
                @XmlElement(required = true)
                protected String state;
                // suspended and inNative are optional text: left null, their elements are omitted,
                // and any value is written as given, not as a boolean.
                protected String suspended;
                protected String inNative;
                // The awaited object, typed by Thread.Object: its text form plus the name and id
                // of the thread that owns it.
                @XmlElement(required = true)
                protected Deadlocks.Locks.Lock.Thread.Object object;
                protected Deadlocks.Locks.Lock.Thread.Stack stack;
                protected Deadlocks.Locks.Lock.Thread.Synchronizers synchronizers;

                public void setName(String value) {
                    this.name = value;
                }

                // getId and getStack are the only readers on Thread; its other values can be set
                // but not read back through this class.
                public String getId() {
                    return id;
                }

                public void setId(String value) {
                    this.id = value;
                }

                public void setState(String value) {
                    this.state = value;
                }

                public void setSuspended(String value) {
                    this.suspended = value;
                }

                public void setInNative(String value) {
                    this.inNative = value;
                }

                public void setObject(Deadlocks.Locks.Lock.Thread.Object value) {
                    this.object = value;
                }

                public Deadlocks.Locks.Lock.Thread.Stack getStack() {
                    return stack;
                }

                public void setStack(Deadlocks.Locks.Lock.Thread.Stack value) {
                    this.stack = value;
                }

                public void setSynchronizers(Deadlocks.Locks.Lock.Thread.Synchronizers value) {
                    this.synchronizers = value;
                }

                // Three optional strings in this order; leaving threadOwner and threadOwnerId null
                // writes only toStr.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = { "toStr", "threadOwner", "threadOwnerId" })
                public static class Object {

                    protected String toStr;
                    protected String threadOwner;
                    protected String threadOwnerId;

                    public void setToStr(String value) {
                        this.toStr = value;
                    }

                    public void setThreadOwner(String value) {
                        this.threadOwner = value;
                    }

                    public void setThreadOwnerId(String value) {
                        this.threadOwnerId = value;
                    }
                }

                // One method element per stack frame, in list order; frames are added through
                // getMethod.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = { "method" })
                public static class Stack {

                    protected List<Deadlocks.Locks.Lock.Thread.Stack.Method> method;

                    public List<Deadlocks.Locks.Lock.Thread.Stack.Method> getMethod() {
                        if (method == null) {
                            method = new ArrayList<Deadlocks.Locks.Lock.Thread.Stack.Method>();
                        }
                        return this.method;
                    }

                    // name and owner are required; file and line are optional text, so a frame
                    // without them writes neither, and line is written as given.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = { "name", "owner", "file", "line", "object" })
                    public static class Method {

                        @XmlElement(required = true)
                        protected String name;
                        @XmlElement(required = true)
                        protected String owner;
                        protected String file;
                        protected String line;
                        // Zero or more object elements per frame, each with access and toStr,
                        // written in list order.
                        protected List<Deadlocks.Locks.Lock.Thread.Stack.Method.Object> object;

                        public void setName(String value) {
                            this.name = value;
                        }

                        public String getOwner() {
                            return owner;
                        }

                        public void setOwner(String value) {
                            this.owner = value;
                        }

                        public void setFile(String value) {
                            this.file = value;
                        }

                        public void setLine(String value) {
                            this.line = value;
                        }

                        // Never null; the first call creates the list.
                        public List<Deadlocks.Locks.Lock.Thread.Stack.Method.Object> getObject() {
                            if (object == null) {
                                object = new ArrayList<Deadlocks.Locks.Lock.Thread.Stack.Method.Object>();
                            }
                            return this.object;
                        }

                        @XmlAccessorType(XmlAccessType.FIELD)
                        @XmlType(name = "", propOrder = { "access", "toStr" })
                        public static class Object {

                            @XmlElement(required = true)
                            protected String access;
                            @XmlElement(required = true)
                            protected String toStr;

                            public void setAccess(String value) {
                                this.access = value;
                            }

                            public void setToStr(String value) {
                                this.toStr = value;
                            }
                        }
                    }
                }

                // Each string in toStr becomes one toStr element; a set Synchronizers with an
                // empty or never-fetched list still writes an empty synchronizers element, while a
                // null one writes nothing.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = { "toStr" })
                public static class Synchronizers {

                    protected List<String> toStr;

                    public List<String> getToStr() {
                        if (toStr == null) {
                            toStr = new ArrayList<String>();
                        }
                        return this.toStr;
                    }
                }
            }
        }
    }
}
