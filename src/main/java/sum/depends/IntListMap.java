package sum.depends;

import java.util.ArrayList;
import java.util.HashMap;

class IntListMap {
    private HashMap<String, ArrayList<Integer>> possibleLineNumbersMap = null;

    /**
     * Adds p under sub only once and keeps insertion order; the map is created on first use.
     */
    public void put(String sub, int p) {
        if (possibleLineNumbersMap == null) {
            possibleLineNumbersMap = new HashMap<String, ArrayList<Integer>>();
        }
        ArrayList<Integer> list = possibleLineNumbersMap.get(sub);
        if (list == null) {
            list = new ArrayList<Integer>();
        }
        if (!list.contains(p)) {
            list.add(p);
            possibleLineNumbersMap.put(sub, list);
        }
    }

    /**
     * Throws NullPointerException if put was never called; an unknown key gives null.
     */
    public ArrayList<Integer> getIndices(String subclass) {
        return possibleLineNumbersMap.get(subclass);
    }

    /**
     * Returns the first key whose list holds pos, in HashMap order, or null if none does.
     */
    protected String getOwner(int pos) {
        String rsub = null;
        for (String sub : possibleLineNumbersMap.keySet()) {
            ArrayList<Integer> indexList = getIndices(sub);
            if (indexList.contains(pos)) {
                rsub = sub;
                break;
            }
        }
        return rsub;
    }
}
