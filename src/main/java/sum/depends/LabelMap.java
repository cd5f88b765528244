/*
 * Tracks one pending name and position, then binds that name to a variable slot with setVar. isAt
 * checks whether an offset lies three past the remembered position.
 */
package sum.depends;

import java.util.HashMap;

public class LabelMap {
    private HashMap<String, Integer> labels = new HashMap<String, Integer>();
    private String currentName;
    private int currentValue = -1;

    void reset() {
        labels.clear();
        currentValue = -1;
        currentName = null;
    }

    /**
     * Remembers a name and position; setVar then maps that name to the position it is given.
     */
    void record(String name, int position) {
        currentName = name;
        currentValue = position;
    }

    /**
     * Does nothing until record supplies a name; a later setVar for the same name overwrites the
     * slot.
     */
    void setVar(int pos) {
        if (currentName != null)
            labels.put(currentName, pos);
    }

    /**
     * Example: after record("x", 10), isAt(13) is true and isAt(12) is false; with no name
     * recorded the result is false for every offset.
     */
    boolean isAt(int offset) {
        boolean r = false;
        if (currentName != null && currentValue == offset - 3)
            r = true;
        return r;
    }

    boolean isEmpty() {
        return labels.isEmpty();
    }

    Integer getVar(String key) {
        return labels.get(key);
    }
}
