package sum.depends;

/**
 * A pending value and a constant code; code 0 means no constant.
 */
public class ValueCode {

    int pending = -1;
    int code = 0;

    /**
     * Back to the initial state: pending -1, code 0.
     */
    void reset() {
        pending = -1;
        code = 0;
    }

    ValueCode() {
    }

    void setOpcode(int code) {
        this.code = code;
    }

    void setOffset(int pending) {
        this.pending = pending;
    }

    int getOffset() {
        return pending;
    }

    int getWriteValue() {
        return code;
    }

    /**
     * Codes 1 to 8 give "null", "-1", "0", "1" ... "5". Any other code, including 0, gives an
     * empty string.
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
