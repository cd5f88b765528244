/*
 * Set of strings that supports only add and contains; adding a duplicate has no effect.
 */
package sum.depends;

import java.util.HashSet;

class StringSet {
    private HashSet<String> set = null;

    public StringSet() {
        set = new HashSet<String>();
    }

    protected void add(String subclassName) {
        set.add(subclassName);
    }

    boolean contains(String c) {
        return set.contains(c);
    }
}
