/*
 * Ordered list of NamedOffset entries built from a name and a width. get checks bounds itself and
 * throws a checked Exception naming the index and size, while containsName scans the list linearly
 * and compares names with equals.
 */
package sum.depends;

import java.util.ArrayList;

public class JumpInfoList {

    private ArrayList<NamedOffset> entries = new ArrayList<NamedOffset>();

    public void clear() {
        entries.clear();
    }

    public void add(String exitLabel, int recedingWidth) {
        entries.add(new NamedOffset(exitLabel, recedingWidth));
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public NamedOffset get(int index) throws Exception {
        if (index < 0 || index >= size()) {
            throw new Exception("Out of bounds access: index = " + String.valueOf(index) + ", size of map is =" + String.valueOf(entries.size()));
        }
        return entries.get(index);
    }

    boolean containsName(String pendingName) {
        int max = entries.size();
        for (int i = 0; i < max; i++) {
            NamedOffset nai = entries.get(i);
            // An entry with a null name makes this throw NullPointerException; a null pendingName
            // simply matches nothing.
            if (nai.getName().equals(pendingName)) {
                return true;
            }
        }
        return false;
    }
}
