/*
 * Maps int keys to int values through a boxed HashMap; get returns null, not a default, for a
 * missing key.
 */
package sum.depends;

import java.util.HashMap;

public class IntMap {
    private HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

    public void put(int key, int value) {
        map.put(key, value);
    }

    public Integer get(int key) {
        return map.get(key);
    }
}
