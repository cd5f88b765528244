/*
 * Turns a slice of a class file into instrumented bytes. An ASM ClassReader first runs a Visitor
 * over the slice to gather an InstrumentRegistry, and that registry then goes to InstPro2p or to
 * ClassInstrumenter, depending on skipDepends. The same Visitor instance is kept after the call,
 * so getKlassObject can return what it collected.
 */
package sum.depends;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

import sum.cside.KlassObject;

/**
 * Reads a slice of a class file and returns instrumented bytes, using InstPro2p when
 * dependencies are skipped.
 */
public class ClassDC {

    /**
     * Created once in the constructor and reused for every pass and for getKlassObject.
     */
    private Visitor visitor = null;
    private final byte[] classBytes;
    private final int offset;
    private final int length;

    public ClassDC(byte[] classfileBytes, int offset, int length) {

        classBytes = classfileBytes;
        this.offset = offset;
        this.length = length;
        visitor = new Visitor(Opcodes.ASM9);
    }

    public byte[] getInstrumentedCode(boolean skipDepends) {
        byte[] out = null;
        try {
            // Parses only the bytes from offset for length bytes, not the whole array.
            ClassReader cls = new ClassReader(classBytes, offset, length);
            Visitor v = visitor;
            v.setSkipDependencies(skipDepends);
            // re-read the class as long as the visitor asks for another pass
            while (true) {
                cls.accept(v, 0);
                // Stops with null output when the visitor found nothing or reports a class loader.
                if (!v.hasContent() || v.isClassLoader()) {
                    break;
                }
                InstrumentRegistry obj = v.buildResult();
                if (obj != null) {
                    if (skipDepends)
                        out = new InstPro2p(classBytes, offset, length, obj).getInstrumentedBytes();
                    else out = new ClassInstrumenter(classBytes, offset, length, obj).getOutput();
                    break;
                }
                // A null registry leads to another pass only when the visitor reports itself
                // skipped; initState resets it before the class is read again.
                if (!v.isSkipped()) {
                    break;
                }
                v.initState();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (Exception e) {
        } catch (Error e) {
            // Any Exception, including an array index error from malformed input, gives null
            // output silently; only an Error is printed before null is returned.
            System.out.println(e.toString());
        }
        return out;
    }

    public KlassObject getKlassObject() {
        return visitor.getKlassObject();
    }
}
