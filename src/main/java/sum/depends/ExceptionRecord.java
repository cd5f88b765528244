/*
 * Holds the start, end and handler labels and the exception type of one typed try-catch block;
 * only the handler and type have getters.
 */
package sum.depends;

import org.objectweb.asm.Label;

public class ExceptionRecord {

    Label start;
    Label end;
    Label handler;
    String type;

    public ExceptionRecord(Label start, Label end, Label handler, String type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }

    public Label getHandler() {
        return handler;
    }

    public String getType() {
        return type;
    }

}
