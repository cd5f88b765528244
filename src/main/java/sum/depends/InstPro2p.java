/*
 * Rewrites a class's bytecode with ASM so that instrumented methods call static sum/cside/CSide
 * hooks on entry, before normal returns and inside typed catch handlers, each passing an MO
 * fetched from Repository's method map by a hash of the owner, name and descriptor. The
 * constructor does all the work: it reads the bytes, routes each method through a MyAdviceAdapter,
 * AnalyzerAdapter and MethodTracker chain into a SafeClassWriter, then checks the output with
 * CheckClassAdapter. Handler labels recorded by visitTryCatchBlock are matched later in
 * visitLabel, which arms the throw hook for the next POP or ASTORE. Any failure leaves
 * getInstrumentedBytes returning null.
 */
package sum.depends;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.AnalyzerAdapter;
import org.objectweb.asm.commons.LocalVariablesSorter;
import org.objectweb.asm.util.CheckClassAdapter;
import org.objectweb.asm.util.TraceClassVisitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import sum.cside.RaceLogger;
import sum.util.SumUtil;

public class InstPro2p {

    private String className;
    /**
     * Filled by visitTryCatchBlock and read by visitLabel, keyed by the handler Label object; it
     * is never cleared between methods of the class.
     */
    private HashMap<Label, ExceptionRecord> tryCatchRecords;
    /**
     * Maps each methodKey to the end label made for it; a repeated key gets no new label, and the
     * stored one is not read back into methodEndLabel.
     */
    private Map<String, Label> labelsByKey = new HashMap<String, Label>();
    /**
     * One field for the whole class: visitMethod replaces it only for a method with code whose key
     * is new, otherwise it keeps the label made for an earlier method, and visitMaxs places
     * whatever it holds.
     */
    private Label methodEndLabel = null;
    private byte[] instrumentedBytes = null;
    /**
     * Once set by a failing visitMaxs it stays true, and the constructor then skips writing the
     * class.
     */
    private boolean instrumentFailed = false;

    /**
     * Exceptions and Errors raised inside the try are caught and turn into a null result.
     * classData, offset and length select the class bytes; registry supplies the class version,
     * which picks frame computation, and the owner name used in method keys and ids.
     */
    public InstPro2p(final byte[] classData, int offset, int length, final InstrumentRegistry registry) {
        int flags = 0;
        int classVersion = registry.getClassVersion();
        try {
            ClassReader cr = new ClassReader(classData, offset, length);
            final SafeClassWriter cw;
            if (classVersion >= 50) // Java 1.6 and later, add stack frame map
            {
                // flags is set only so that the accept call below knows COMPUTE_FRAMES was chosen
                // and can skip the input frames.
                flags = 1;
                // COMPUTE_FRAMES also computes max stack and locals, so the inserted hook calls
                // need no manual size updates in either branch.
                cw = new SafeClassWriter(cr, ClassWriter.COMPUTE_FRAMES);
            } else { // Pre Java 1.6, no stack map frames permitted
                cw = new SafeClassWriter(cr, ClassWriter.COMPUTE_MAXS);
            }
            tryCatchRecords = new HashMap<Label, ExceptionRecord>();
            ClassVisitor cv = new ClassVisitor(Opcodes.ASM9, cw) {
                @Override
                public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
                    // record className for later use
                    className = name;
                    // className is recorded before forwarding because the AnalyzerAdapter built
                    // per method needs it; the header goes through cw.visitHeader rather than
                    // super.visit.
                    cw.visitHeader(version, access, name, signature, superName, interfaces);
                }

                @Override
                public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
                    // mv is the writer's visitor for this method; the early returns below hand it
                    // back unwrapped, so those methods are copied unchanged.
                    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

                    // filter out synthetic methods
                    if ((access & Opcodes.ACC_SYNTHETIC) == Opcodes.ACC_SYNTHETIC) {
                        return mv;
                    }

                    // static initializers are not instrumented
                    if (name.startsWith("<cl")) {
                        // Matches <clinit> only; <init> constructors are still instrumented.
                        return mv;
                    }

                    // method name and signature
                    String simpleMethodName = name + desc;

                    boolean isStatic = (access & Opcodes.ACC_STATIC) == Opcodes.ACC_STATIC;
                    boolean isSynchronized = (access & Opcodes.ACC_SYNCHRONIZED) == Opcodes.ACC_SYNCHRONIZED;

                    // The owner comes from the registry, not from className. For run()V with owner
                    // pkg/Foo the key is run()V,pkg/Foo, used for labelsByKey and log messages,
                    // while methodId hashes Lpkg/Foo;run()V.
                    final String methodKey = simpleMethodName + "," + registry.getOwner();
                    String methodName = "L" + registry.getOwner() + ";" + simpleMethodName;
                    // Captured by the emit methods, pushed as an int constant and boxed at run
                    // time for the MethodMap lookup; distinct methods whose strings share a
                    // hashCode get the same id.
                    final Integer methodId = methodName.hashCode();

                    // create a Label which is placed at the end of the method,
                    // once per method key

                    if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0) {
                        // only methods with code (not abstract or native)

                        if (!labelsByKey.containsKey(methodKey)) {
                            methodEndLabel = new Label();
                            labelsByKey.put(methodKey, methodEndLabel);
                        }
                    }

                    // Last visitor before the writer: forwards every event unchanged and adds the
                    // throw hook inside typed catch handlers. It also holds the emit methods the
                    // advice adapter calls; those write straight to the writer, so their
                    // instructions pass through neither the AnalyzerAdapter nor the local
                    // remapping.
                    class MethodTracker extends MethodVisitor {

                        LocalVariablesSorter sorter;
                        public AnalyzerAdapter analyzer;
                        /**
                         * Raised when a handler label is visited and lowered by the next variable
                         * instruction or POP. Because ASM requires visitTryCatchBlock before the
                         * handler label is visited, the record is already present when the label
                         * arrives.
                         */
                        boolean afterTryHandler = false;

                        MethodTracker(final MethodVisitor mv) {
                            super(Opcodes.ASM9, mv);
                        }

                        @Override
                        public void visitInsn(int opcode) {
                            mv.visitInsn(opcode);
                            // POP discards the caught exception, so the hook is added after it,
                            // once the exception reference is off the operand stack; other
                            // zero-operand instructions leave the flag raised.
                            if (opcode == Opcodes.POP && afterTryHandler) {
                                emitThrowExit();
                                afterTryHandler = false;
                            }
                        }

                        @Override
                        public void visitVarInsn(final int opcode, final int var) {
                            mv.visitVarInsn(opcode, var);
                            // Only an ASTORE as the handler's first variable instruction gets the
                            // hook; any other, such as an ALOAD, just lowers the flag, so that
                            // handler reports nothing.
                            if (afterTryHandler) {
                                if (opcode == Opcodes.ASTORE) {
                                    emitThrowExit();
                                }
                                afterTryHandler = false;
                            }
                        }

                        @Override
                        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
                            mv.visitTryCatchBlock(start, end, handler, type);

                            // finally blocks (no exception type) are not tracked
                            if (type == null) {
                                return;
                            }

                            // remember this try-catch block by its handler label
                            ExceptionRecord r = new ExceptionRecord(start, end, handler, type);
                            // A handler shared by several typed entries keeps only the last
                            // record, which is enough because visitLabel only tests for presence.
                            tryCatchRecords.put(handler, r);
                        }

                        @Override
                        public void visitLabel(Label label) {
                            mv.visitLabel(label);

                            ExceptionRecord rec = tryCatchRecords.get(label);
                            if (rec != null) {
                                // A handler starts here; the throw exit is emitted
                                // once the caught exception is stored or popped.
                                afterTryHandler = true;
                            }
                        }

                        @Override
                        public void visitMaxs(int maxStack, int maxLocals) {
                            try {
                                // Placing the label here puts it after the last instruction, just
                                // before the writer computes maxs and frames; it is skipped only
                                // while methodEndLabel is still null, before the first method with
                                // code.
                                if (methodEndLabel != null) {
                                    mv.visitLabel(methodEndLabel);
                                }
                                mv.visitMaxs(maxStack, maxLocals);
                            } catch (Exception e) {
                                // The failure is only logged and flagged, so visiting continues
                                // through the rest of the class, and the constructor then produces
                                // no bytes.
                                instrumentFailed = true;
                                RaceLogger.logBuffered('E', "I4P2P", "vM", e.toString() + " " + methodKey);
                            }
                        }

                        /**
                         * Pushes Thread, this, the method's MO and the int marker 0, exactly the
                         * four arguments the CSide call consumes, so the operand stack is the same
                         * before and after; cNs is chosen when the method is synchronized.
                         */
                        public void emitEnter() {
                            String enterName;
                            String enterSignature = "(Ljava/lang/Thread;Ljava/lang/Object;Lsum/cside/MO;I)V";
                            if (isSynchronized) {
                                enterName = "cNs";
                            } else {
                                enterName = "cN";
                            }

                            // get current thread
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);

                            // the object
                            mv.visitVarInsn(Opcodes.ALOAD, 0);

                            // fetch methodId for method
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/Repository", "gMM", "()Lsum/cside/MethodMap;", false);
                            mv.visitLdcInsn(methodId);
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);

                            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sum/cside/MethodMap", "gM", "(Ljava/lang/Integer;)Lsum/cside/MO;", false);

                            // marker
                            mv.visitLdcInsn(0);

                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/CSide", enterName, enterSignature, false);
                        }

                        /**
                         * Same sequence as emitEnter but pushes null for the object and calls cS
                         * or cSs, since a static method has no receiver in slot 0.
                         */
                        public void emitStaticEnter() {
                            String enterName;
                            String enterSignature = "(Ljava/lang/Thread;Ljava/lang/Object;Lsum/cside/MO;I)V";
                            if (isSynchronized) {
                                enterName = "cSs";
                            } else {
                                enterName = "cS";
                            }

                            // get current thread
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);

                            // no object for static methods
                            mv.visitInsn(Opcodes.ACONST_NULL);

                            // fetch methodId for method
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/Repository", "gMM", "()Lsum/cside/MethodMap;", false);
                            mv.visitLdcInsn(methodId);
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);

                            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sum/cside/MethodMap", "gM", "(Ljava/lang/Integer;)Lsum/cside/MO;", false);

                            // marker
                            mv.visitLdcInsn(0);

                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/CSide", enterName, enterSignature, false);
                        }

                        /**
                         * Exit counterpart of emitEnter: same argument order with marker -1,
                         * calling cE or cEs before the original return instruction.
                         */
                        public void emitExit() {

                            String exitName;
                            if (isSynchronized) {
                                exitName = "cEs";
                            } else {
                                exitName = "cE";
                            }

                            String exitSignature = "(Ljava/lang/Thread;Ljava/lang/Object;Lsum/cside/MO;I)V";

                            // get current thread
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);

                            //Get the enclosing Object
                            mv.visitVarInsn(Opcodes.ALOAD, 0);

                            // fetch methodId for method
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/Repository", "gMM", "()Lsum/cside/MethodMap;", false);
                            mv.visitLdcInsn(methodId);
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);

                            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sum/cside/MethodMap", "gM", "(Ljava/lang/Integer;)Lsum/cside/MO;", false);

                            //Provide marker
                            mv.visitLdcInsn(-1);

                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/CSide", exitName, exitSignature, false);
                        }

                        /**
                         * Unlike the enter pair, static and instance exits call the same cE or
                         * cEs; only the null object differs.
                         */
                        public void emitStaticExit() {

                            String exitName;
                            if (isSynchronized) {
                                exitName = "cEs";
                            } else {
                                exitName = "cE";
                            }

                            String exitSignature = "(Ljava/lang/Thread;Ljava/lang/Object;Lsum/cside/MO;I)V";

                            // get current thread
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);

                            // no enclosing object for static methods
                            mv.visitInsn(Opcodes.ACONST_NULL);

                            // fetch methodId for method
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/Repository", "gMM", "()Lsum/cside/MethodMap;", false);
                            mv.visitLdcInsn(methodId);
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);

                            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sum/cside/MethodMap", "gM", "(Ljava/lang/Integer;)Lsum/cside/MO;", false);

                            //Provide marker
                            mv.visitLdcInsn(-1);

                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/CSide", exitName, exitSignature, false);
                        }

                        /**
                         * Passes Thread, MO and marker -2 to cX, which takes no object argument,
                         * so the call is the same for static and instance methods; the caught
                         * exception itself is not passed.
                         */
                        public void emitThrowExit() {
                            // Capture the throwable for this 'landing' handler
                            String throwName = "cX";
                            String throwSignature = "(Ljava/lang/Thread;Lsum/cside/MO;I)V";

                            // get current thread
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "currentThread", "()Ljava/lang/Thread;", false);

                            // fetch methodId for method (Enclosing method)
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/Repository", "gMM", "()Lsum/cside/MethodMap;", false);
                            mv.visitLdcInsn(methodId);
                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);

                            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "sum/cside/MethodMap", "gM", "(Ljava/lang/Integer;)Lsum/cside/MO;", false);

                            //Provide marker
                            mv.visitLdcInsn(-2);

                            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "sum/cside/CSide", throwName, throwSignature, false);
                        }
                    }

                    // Instantiate a tracker for instruction visiting
                    // Pass it through the chain
                    final MethodTracker tracker = new MethodTracker(mv);
                    // The AnalyzerAdapter receives the className recorded in visit; it is fed by
                    // the advice adapter and forwards to the tracker.
                    final AnalyzerAdapter aa = new AnalyzerAdapter(className, access, name, desc, tracker);
                    tracker.analyzer = aa;

                    // AdviceAdapter decides where the enter and exit hooks go; for constructors it
                    // calls onMethodEnter only after the super or this constructor call, so ALOAD
                    // 0 in emitEnter then refers to an initialized object.
                    class MyAdviceAdapter extends AdviceAdapter {

                        MethodTracker tracker;

                        MyAdviceAdapter(int access, String name, String desc, MethodVisitor mv, MethodTracker tracker) {
                            super(Opcodes.ASM9, mv, access, name, desc);
                            this.tracker = tracker;
                        }

                        @Override
                        protected void onMethodEnter() {
                            if (isStatic) {
                                tracker.emitStaticEnter();

                            } else {
                                tracker.emitEnter();
                            }
                        }

                        // exit events are emitted at each return of the original code
                        private void emitExitHook() {
                            if (isStatic) {
                                tracker.emitStaticExit();
                            } else {
                                tracker.emitExit();
                            }
                        }

                        @Override
                        protected void onMethodExit(int opcode) {
                            // A throw leaving the method gets no exit call; if the throw is caught
                            // here, the handler's cX call may report it instead.
                            if (opcode == Opcodes.ATHROW) {
                                return;
                            } else if (opcode == Opcodes.RETURN) {
                                // A void return leaves nothing on the stack, so the hook runs
                                // directly before it.
                                emitExitHook();
                                return;
                            } else {
                                // keep the return value in a local while the exit hook runs
                                int outLocal = newLocal(Type.getReturnType(desc));
                                if (opcode == Opcodes.ARETURN) {
                                    mv.visitVarInsn(Opcodes.ASTORE, outLocal);
                                    emitExitHook();
                                    mv.visitVarInsn(Opcodes.ALOAD, outLocal);
                                } else if (opcode == Opcodes.LRETURN) {
                                    mv.visitVarInsn(Opcodes.LSTORE, outLocal);
                                    emitExitHook();
                                    mv.visitVarInsn(Opcodes.LLOAD, outLocal);
                                } else if (opcode == Opcodes.DRETURN) {
                                    mv.visitVarInsn(Opcodes.DSTORE, outLocal);
                                    emitExitHook();
                                    mv.visitVarInsn(Opcodes.DLOAD, outLocal);
                                } else if (opcode == Opcodes.IRETURN) {
                                    mv.visitVarInsn(Opcodes.ISTORE, outLocal);
                                    emitExitHook();
                                    mv.visitVarInsn(Opcodes.ILOAD, outLocal);
                                } else if (opcode == Opcodes.FRETURN) {
                                    mv.visitVarInsn(Opcodes.FSTORE, outLocal);
                                    emitExitHook();
                                    mv.visitVarInsn(Opcodes.FLOAD, outLocal);
                                }
                            }

                        }

                    }

                    // The advice adapter is the entry of the chain: reader, MyAdviceAdapter,
                    // AnalyzerAdapter, MethodTracker, writer.
                    tracker.sorter = new MyAdviceAdapter(access, name, desc, aa, tracker);
                    // Returning the advice adapter makes it the visitor ClassReader feeds for this
                    // method; tracker.sorter holds the same object.
                    return tracker.sorter;
                }
            };

            if (flags != 0) { // Java 1.6 and later: frames are skipped, the writer computes them
                cr.accept(cv, ClassReader.SKIP_FRAMES);
            } else {
                cr.accept(cv, 0);
            }

            // A visitMaxs failure in any method drops the whole class: no bytes are written and
            // the result stays null.
            if (!instrumentFailed) {
                // Get the bytecodes for this class as a byte array
                instrumentedBytes = cw.toByteArray();
                // Runs after instrumentedBytes is set, so a check failure, caught below, replaces
                // the bytes with null instead of returning unchecked output.
                verifyBytecode(instrumentedBytes);
            }

        } catch (Exception e) {

            // With info logging on, the exception text is logged, otherwise only the class
            // version; className is still null if reading failed before visit ran.
            if (SumUtil.isInfoEnabled()) {
                RaceLogger.logBuffered('E', "I4P2P", className, e.toString());
            } else {
                RaceLogger.logBuffered('E', "I4P2P", className, " class version = " + String.valueOf(classVersion));
            }
            instrumentedBytes = null;
        } catch (Error e) {
            // Errors also yield a null result but are not logged.
            instrumentedBytes = null;
        }
    }

    /**
     * Null when reading, instrumenting, writing or checking failed, so callers must test for null.
     */
    public byte[] getInstrumentedBytes() {
        return instrumentedBytes;
    }

    /**
     * Re-reads the output through CheckClassAdapter. The trace text and the rebuilt class are both
     * discarded, so the only effect is that a malformed class throws, which the constructor
     * catches.
     */
    private void verifyBytecode(byte[] array) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        TraceClassVisitor nullVisitor = new TraceClassVisitor(new ClassWriter(0), pw);
        CheckClassAdapter adapter = new CheckClassAdapter(nullVisitor);
        ClassReader cr2 = new ClassReader(array);
        cr2.accept(adapter, 0);
    }

}
