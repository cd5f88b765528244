package sum.depends;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.IntSupplier;

/**
 * Small classes that ClassDCTest instruments. They are nested, so javac gives them NestHost and
 * NestMembers attributes. Each one is loaded on its own and touches no package-private member of
 * another class in a different loader.
 */
public class Shapes {

    /**
     * A shared field written by two threads, one after the other. The workers also read a volatile
     * flag; a method that touches only plain fields is checked at its callers instead.
     */
    public static class Racy implements Runnable, Callable<Object> {
        volatile boolean stop;
        int count;

        public void run() {
            for (int i = 0; i < 1000 && !stop; i++) {
                count++;
            }
        }

        public Object call() throws Exception {
            Thread t1 = new Thread(this);
            t1.start();
            t1.join();
            Thread t2 = new Thread(this);
            t2.start();
            t2.join();
            return count;
        }
    }

    /** run() only loops over a same-class helper that writes a field: no lock, sleep or try. */
    public static class Helped implements Runnable, Callable<Object> {
        int count;

        public void run() {
            for (int i = 0; i < 1000; i++) {
                bump();
            }
        }

        void bump() {
            count++;
        }

        public Object call() throws Exception {
            run();
            return count;
        }
    }

    public static class Synced implements Callable<Object> {
        final Object mon = new Object();
        int count;

        public Object call() {
            synchronized (mon) {
                count++;
            }
            return count;
        }
    }

    /** Locks its class literal, kept in a local, then reads a field into another local. */
    public static class ClassLocked implements Callable<Object> {
        String text = "x";

        public Object call() {
            synchronized (ClassLocked.class) {
                String t = text;
                return t.length();
            }
        }
    }

    /** Returns a reference from inside the synchronized block. */
    public static class SyncedReturn implements Callable<Object> {
        final Object mon = new Object();
        String text = "x";

        public Object call() {
            synchronized (mon) {
                return text;
            }
        }
    }

    /** A lambda, that is an invokedynamic of five bytes, before the synchronized block. */
    public static class Lambda implements Callable<Object> {
        final Object mon = new Object();
        int count;

        public Object call() {
            IntSupplier one = () -> 1;
            synchronized (mon) {
                count += one.getAsInt();
            }
            return count;
        }
    }

    public static class Grid implements Callable<Object> {
        int[][] cells = new int[2][2];

        static int first(int[][] rows) {
            return rows[0][0];
        }

        public Object call() {
            return first(cells);
        }
    }

    public static class Locked implements Callable<Object> {
        final ReentrantLock lock = new ReentrantLock();
        int count;

        public Object call() {
            lock.lock();
            try {
                count++;
            } finally {
                lock.unlock();
            }
            return count;
        }
    }

    /** A read lock taken through readLock(), then a plain lock: two lock() calls in one method. */
    public static class TwoLocks implements Callable<Object> {
        final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
        final ReentrantLock lock = new ReentrantLock();
        int count;

        public Object call() {
            rw.readLock().lock();
            try {
                count++;
            } finally {
                rw.readLock().unlock();
            }
            lock.lock();
            try {
                count++;
            } finally {
                lock.unlock();
            }
            return count;
        }
    }

    /** lock() right before unlock(), in a loop. */
    public static class EmptyLock implements Callable<Object> {
        final ReentrantLock lock = new ReentrantLock();
        int count;

        public Object call() {
            for (int i = 0; i < 3; i++) {
                lock.lock();
                lock.unlock();
                count++;
            }
            return count;
        }
    }

    public static class Catching implements Callable<Object> {
        String text = "x";
        int count;

        public Object call() {
            try {
                count = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                count = -1;
            }
            return count;
        }
    }

    /** A static lock: no local is loaded before unlock(). */
    public static class StaticLock implements Callable<Object> {
        static final ReentrantLock L = new ReentrantLock();
        static int count;

        static void bump() {
            L.lock();
            try {
                count++;
            } finally {
                L.unlock();
            }
        }

        public Object call() {
            bump();
            return count;
        }
    }

    public static class Waiting implements Callable<Object> {
        final Object mon = new Object();
        int count;

        public Object call() throws InterruptedException {
            synchronized (mon) {
                count++;
                mon.wait(1);
                count++;
            }
            return count;
        }
    }

    /** A reflective read in a method without sync blocks; o and f are locals. */
    public static class Reflective implements Callable<Object> {
        public int x = 5;

        public Object call() throws Exception {
            Reflective o = new Reflective();
            Class<?> c = o.getClass();
            Field f = c.getField("x");
            return f.get(o);
        }
    }

    /** An inner class that locks its outer instance and writes the outer field. */
    public static class Outer implements Callable<Object> {
        int count;

        class Inner {
            void bump() {
                synchronized (Outer.this) {
                    count++;
                }
            }
        }

        public Object call() {
            new Inner().bump();
            return count;
        }
    }

    public static class Loader extends ClassLoader {
        int count;

        void bump() {
            count++;
        }
    }
}
