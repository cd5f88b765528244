/*
 * Keeps one LockFlags record per variable name; put replaces any earlier flags for that name, and
 * get returns null for a name never put.
 */
package sum.depends;

import java.util.HashMap;

class AnswerMap {
    private HashMap<String, LockFlags> map = new HashMap<String, LockFlags>();

    void put(String variable, boolean first, boolean second, boolean third) {
        map.put(variable, new LockFlags(first, second, third));
    }

    LockFlags get(String variable) {
        return map.get(variable);
    }
}
