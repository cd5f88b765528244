package sum.depends;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps strings to ArrayList<Integer> lists, queryable by key.
 */
class ListIndex {
    private HashMap<String, ArrayList<Integer>> lists = null;

    /**
     * Stores the given list itself, replacing any earlier list for key. The map is created on
     * first put.
     */
    public void put(String key, ArrayList<Integer> list) {
        if (lists == null) {
            lists = new HashMap<String, ArrayList<Integer>>();
        }
        lists.put(key, list);
    }

    /**
     * Throws NullPointerException if put was never called; containsKey returns false in that case
     * instead.
     */
    public ArrayList<Integer> get(String key) {
        return lists.get(key);
    }

    protected boolean containsKey(String key) {
        boolean found = false;

        if (lists != null) found = lists.containsKey(key);

        return found;
    }
}
