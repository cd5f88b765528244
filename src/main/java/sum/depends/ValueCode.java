/*
 * Remembers the code offset and a small code for a constant, and getInitialValue turns that code
 * back into the constant's text.
 */
package sum.depends;

/**
 * The code offset of a constant and its code; code 0 means no constant.
 */
public class ValueCode {

    int offset = -1;
    int code = 0;

    /**
     * Back to the initial state: offset -1, code 0.
     */
    void reset() {
        // Offset -1 means no position is recorded.
        offset = -1;
        code = 0;
    }

    ValueCode() {
    }

    void setOpcode(int code) {
        this.code = code;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    int getOffset() {
        return offset;
    }

    /**
     * Returns the raw code, not the text that getInitialValue produces from it.
     */
    int getWriteValue() {
        return code;
    }

    /**
     * Codes 1 to 8 map in order to null and -1 through 5; any other code, including 0, gives an
     * empty string. Example: code 4 gives "1" and code 2 gives "-1".
     */
    String getInitialValue() {
        String onStack = "";
        switch (code) {
            case 1:
                onStack = "null";
                break;
            case 2:
                onStack = "-1";
                break;
            case 3:
                onStack = "0";
                break;
            case 4:
                onStack = "1";
                break;
            case 5:
                onStack = "2";
                break;
            case 6:
                onStack = "3";
                break;
            case 7:
                onStack = "4";
                break;
            case 8:
                onStack = "5";
                break;
        }
        return onStack;
    }
}
