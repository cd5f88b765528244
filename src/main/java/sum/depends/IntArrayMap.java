/*
 * Maps a goto label index to an array of sync block indices; put replaces any earlier array, and
 * get returns null for an unknown index.
 */
package sum.depends;

import java.util.HashMap;

public class IntArrayMap {
    private final HashMap<Integer, int[]> map = new HashMap<Integer, int[]>();

    public void put(int gotoLabelIndex, int [] syncBlockIndices)
    {
        map.put(gotoLabelIndex, syncBlockIndices);
    }

    public int [] get(int gotoLabelIndex)
    {
        return map.get(gotoLabelIndex);
    }

    void clear()
    {
        map.clear();
    }
}
