package sum.depends;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * wants hashmap that maps strings to ArrayList<Integer> class (and queryable)
 */
class ListIndex {
    private HashMap<String, ArrayList<Integer>> possibleLineNumbersMap = null;

    /**
     * Stores the given list itself, replacing any earlier list for sub. The map is created on
     * first put.
     */
    public void put(String sub, ArrayList<Integer> fileListing) {
        if (possibleLineNumbersMap == null) {
            possibleLineNumbersMap = new HashMap<String, ArrayList<Integer>>();
        }
        possibleLineNumbersMap.put(sub, fileListing);
    }

    /**
     * Throws NullPointerException if put was never called; containsKey returns false in that case
     * instead.
     */
    public ArrayList<Integer> get(String subclass) {
        return possibleLineNumbersMap.get(subclass);
    }

    protected boolean containsKey(String subclass) {
        boolean foundSubClass = false;

        if (possibleLineNumbersMap != null) foundSubClass = possibleLineNumbersMap.containsKey(subclass);

        return foundSubClass;
    }
}
