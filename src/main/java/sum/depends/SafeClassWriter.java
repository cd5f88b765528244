/*
 * Extends ASM's ClassWriter so that, when ASM needs the common superclass of two types, it walks
 * both superclass chains by reading class files as resources instead of loading the classes. The
 * class being written is handled by name, using the name and superclass recorded by visitHeader,
 * by replacing it with that recorded superclass.
 */
package sum.depends;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

class SafeClassWriter extends ClassWriter {

    private final ClassLoader loader;
    private String firstName;
    private String superName;

    public SafeClassWriter(int flags) {

        super(flags);
        // Resources are looked up through the loader of SafeClassWriter itself, not the loader of
        // the class being written.
        loader = SafeClassWriter.class.getClassLoader();
    }

    public SafeClassWriter(ClassReader in, int flags) {

        super(in, flags);
        loader = SafeClassWriter.class.getClassLoader();
    }

    @Override
    protected final String getCommonSuperClass(String type1, String type2) {

        // Identical types, or either type being java/lang/Object, return without reading any class
        // file.
        if (type1.equals(type2))
            return type1;

        if (type1.equals("java/lang/Object") || type2.equals("java/lang/Object"))
            return "java/lang/Object";

        // Depends on visitHeader having set firstName; until then, firstName is null and these two
        // checks never match.
        if (type1.equals(firstName))
            return getCommonSuperClass(superName, type2);

        if (type2.equals(firstName))
            return getCommonSuperClass(type1, superName);

        // set holds every name seen on either chain, and the first name that add reports as
        // already present is where the chains meet. Example: for C extends B extends A and D
        // extends A, set starts as {C, D}, then gains B and A, and reading B's superclass A fails
        // to add, so A is returned.
        Set set = new HashSet();
        set.add(type1);
        set.add(type2);

        try {
            boolean pass1 = true;
            boolean pass2 = true;
            String current1 = type1;
            String current2 = type2;
            String notFound = null;
            while (pass1 || pass2) {
                if (pass1) {
                    InputStream in = loader.getResourceAsStream(current1 + ".class");
                    if (in != null) {
                        ClassReader rd = new ClassReader(in);
                        in.close();
                        current1 = rd.getSuperName();
                        // A null super name ends that chain; the other chain keeps advancing
                        // alone.
                        if (current1 == null)
                            pass1 = false;
                        else if (!set.add(current1))
                            return current1;
                    } else {
                        // Records the original type1, not the ancestor whose class file was
                        // missing, and stops this chain.
                        notFound = type1;
                        pass1 = false;
                    }
                }
                if (pass2) {
                    InputStream in = loader.getResourceAsStream(current2 + ".class");
                    if (in != null) {
                        ClassReader rd = new ClassReader(in);
                        in.close();
                        current2 = rd.getSuperName();
                        if (current2 == null)
                            pass2 = false;
                        else if (!set.add(current2))
                            return current2;
                    } else {
                        notFound = type2;
                        pass2 = false;
                    }
                }
            }
            // Reached only when both chains end without meeting.
            if (notFound == null) {
                throw new RuntimeException(" no common superclass : " + type1 + " and " + type2);
            }
            throw new RuntimeException(notFound + " no common superclass : " + type1 + " and " + type2);
        } catch (IOException ex) {
            // I/O errors from reading or closing a stream are rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Records name and superName for getCommonSuperClass before forwarding to ClassWriter.visit.
     * It is not an override, so callers must call it instead of visit for the special case to
     * apply.
     */
    protected final void visitHeader(int version, int access, String name, String signature, String superName, String[] interfaces) {

        firstName = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }
}
