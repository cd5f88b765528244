/*
 * Holds a source name, file, line and column, with startLine fixed at construction and the rest
 * set by setters; unset ints stay 0 and unset strings stay null.
 */
package sum.depends;

class SourceInfo {
    String sourceName;
    String sourceFile;
    int line;
    int startLine;
    int column;

    SourceInfo(int startLine) {
        this.startLine = startLine;
    }

    void setSourceName(String name) {
        sourceName = name;
    }

    void setLine(int line) {
        this.line = line;
    }

    void setColumn(int column) {
        this.column = column;
    }

    void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }
}
