/*
 * Mutable name and index holder filled by set; reset clears the name and sets the index to -6, not
 * 0.
 */
package sum.depends;

public class NameIndexPair {

    private String name;
    private int index;

    void set(String name, int index) {
        this.name = name;
        this.index = index;
    }

    String getName() {
        return name;
    }

    int getIndex() {
        return index;
    }

    void reset() {
        index = -6;
        name = null;
    }
}
