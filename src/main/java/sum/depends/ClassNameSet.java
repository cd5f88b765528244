/*
 * Wraps a HashSet of class names that supports only add and contains; adding a duplicate has no
 * effect.
 */
package sum.depends;

import java.util.HashSet;

class ClassNameSet {
    private HashSet<String> set = null;

    public ClassNameSet() {
        set = new HashSet<String>();
    }

    protected void add(String name) {
        set.add(name);
    }

    boolean contains(String c) {
        return set.contains(c);
    }
}
