package sum.depends;

import java.util.ArrayList;
import java.util.HashMap;

class IntListMap {
    private HashMap<String, ArrayList<Integer>> lists = null;

    /**
     * Adds p under key only once and keeps insertion order; the map is created on first use.
     */
    public void put(String key, int p) {
        if (lists == null) {
            lists = new HashMap<String, ArrayList<Integer>>();
        }
        ArrayList<Integer> list = lists.get(key);
        if (list == null) {
            list = new ArrayList<Integer>();
        }
        if (!list.contains(p)) {
            list.add(p);
            lists.put(key, list);
        }
    }

    /**
     * Throws NullPointerException if put was never called; an unknown key gives null.
     */
    public ArrayList<Integer> getIndices(String key) {
        return lists.get(key);
    }

    /**
     * Returns the first key whose list holds pos, in HashMap order, or null if none does.
     */
    protected String getOwner(int pos) {
        String rsub = null;
        for (String sub : lists.keySet()) {
            ArrayList<Integer> indexList = getIndices(sub);
            if (indexList.contains(pos)) {
                rsub = sub;
                break;
            }
        }
        return rsub;
    }
}
