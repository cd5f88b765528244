/*
 * Scans one class's bytecode with ASM and builds two views of it: an XML model node (classContent)
 * listing fields, methods, allocations and per-method access segments, and a KlassObject whose MO
 * entries carry field-access blocks, lock/unlock flags and call sites. visit and visitField record
 * class and field facts; visitMethod resets per-method state and returns an InstructionVisitor,
 * which tracks a running byte offset, opens and tags segments at labels after lock, tryLock,
 * monitor, wait, join, await, semaphore and thread-start events, and files each field access into
 * the current segment. At that visitor's visitEnd the segments are flushed, pruned and turned into
 * access blocks on the method's MO, which is then classified for propagation. buildResult reads
 * everything collected, so it must run after the whole class has been visited. The one-argument
 * constructor calls initState, while the two-argument one leaves the collaborators null until
 * initState is called.
 */
package sum.depends;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import sum.cside.MemberMap;
import sum.cside.AccessEnum;
import sum.cside.FRWA;
import sum.cside.AccessingMember;
import sum.cside.FieldMap;
import sum.cside.KlassObject;
import sum.cside.MO;
import sum.cside.PropEnum;
import sum.cside.RaceLogger;
import sum.cside.Repository;
import sum.cside.ValueMember;
import sum.cside.ValueTypeEnum;
import sum.depends.xml.ClassesContent;
import sum.depends.xml.ObjectFactory;
import sum.util.FastStack;
import sum.util.IntBool;
import sum.util.StringAndInt;
import sum.util.StrIntBool;
import sum.util.SumConfig;

import static org.objectweb.asm.Opcodes.*;

/**
 * All state lives in this one instance and is shared with the inner InstructionVisitor; per-method
 * fields are reset in visitMethod, while classContent, klassObject, syncBlockDetails, answers and
 * the method-key sets collect results for the whole class, so one instance handles one class at a
 * time.
 */
class Visitor extends ClassVisitor {
    /**
     * Used as the source tag in every error logged through RaceLogger.
     */
    private static final String visitorClassName = Visitor.class.getName();
    /**
     * Static, so every Visitor builds its XML nodes with the same factory.
     */
    private static ObjectFactory factory;
    /**
     * Read once from the common setting "iopts"; buildResult only checks whether it contains the
     * string 1.
     */
    private static String instrumentOptions;
    /**
     * Shared by every Visitor; the synchronized wrapper guards single calls, and
     * collectPropagatableMethods holds the set's monitor while iterating, which
     * Collections.synchronizedSet requires for iteration.
     */
    private static final Set<MO> monitoredMethods;
    /**
     * Model node for the class under visit, created in visit; buildResult returns null when it was
     * never created.
     */
    private ClassesContent.ClassContent classContent;
    /**
     * Model node of the method now being visited; visitMethod sets it and
     * InstructionVisitor.visitEnd sets it back to null.
     */
    private ClassesContent.ClassContent.Methods.Method currentMethod;
    /**
     * Segment that receives new field accesses; startSegment moves it to the segment at the
     * current offset.
     */
    private ClassesContent.ClassContent.Methods.Method.AccSegments.Seg currentSeg;
    /**
     * First segment of the method, at offset 0; reference-parameter accesses from
     * visitLocalVariable always go here, whatever segment is current.
     */
    private ClassesContent.ClassContent.Methods.Method.AccSegments.Seg firstSeg;
    /**
     * Estimated byte offset of the next instruction in the method; each visit method adds the size
     * of the instruction it saw, and every segment offset is taken from it.
     */
    private int codeOffset;
    /**
     * Remembers labels and block starts by offset, name and label count; flushSegments,
     * addFieldToSegments, recordUnlockCall, resolveLocalLocks and closeLockRegion look blocks up
     * here.
     */
    private DependencyMap blockTracker = null;
    /**
     * Each jump adds its target label name with the offset of the segment current at the jump;
     * resolveLocalLocks reads these at visitEnd.
     */
    private JumpInfoList jumpTargets = null;
    /**
     * Follows reflective patterns such as Class.forName, getDeclaredField and Field get or set
     * calls across instructions; advance(codeOffset) is called at nearly every instruction.
     */
    private FieldAccessTracker reflectionTracker = null;
    /**
     * Counts getField and getDeclaredField calls in the method and is passed to reflectionTracker
     * as the lookup number.
     */
    private int fieldAccessCount = 0;
    /**
     * Counts AALOAD instructions, passed as the number of an array-based reflective lookup.
     */
    private int arrayLoadCount = 0;
    /**
     * Slot of the most recent ALOAD; -1 after visitMethod until the first ALOAD.
     */
    private int lastLoadedVar = 0;
    private int aloadCount = 0;
    /**
     * Slot of the most recent ASTORE; visitLabel takes it as the monitor variable for the block
     * that follows MONITORENTER.
     */
    private int lastStoredVar = 0;
    /**
     * Holds detail records keyed by methodKey for every method of the class; it is not cleared per
     * method, and buildResult reads each method's list by name plus descriptor.
     */
    private SyncBlockDetailMap syncBlockDetails = null;
    /**
     * Last access$ accessor call; a field read exactly three bytes later is passed to stackTracker
     * with this accessor attached.
     */
    private DescriptorInfo descriptorInfo = null;
    /**
     * Keys of methods whose visitEnd left propagate true; buildResult calls markExited for them.
     */
    private ClassNameSet propagationCandidates = null;
    /**
     * Keys of methods that call Semaphore methods; buildResult calls markEntered for them.
     */
    private StringSet semaphoreMethods = null;
    /**
     * Cache of volatile and final lookups for fields of other classes, keyed by owner descriptor
     * plus field name, so the Repository is consulted once per field per class and later accesses
     * reuse the answer.
     */
    private AnswerMap answers = null;
    /**
     * Method key to the parameter slots loaded by the method, filled at visitEnd and handed to the
     * registry.
     */
    private ListIndex methodParamSlots = null;
    /**
     * Calls of the current method as (Lowner;name desc, segment offset, this-loaded flag); moved
     * into currentMo at visitEnd.
     */
    private ArrayList<StrIntBool> calledMethods = null;
    /**
     * Field names read just before a conditional jump; buildAccessSegments marks accesses with
     * these names synchronized.
     */
    private ArrayList<String> volatileNames = null;
    /**
     * instructionCount of the last MONITOREXIT; a GOTO one instruction later or a return two
     * instructions later closes the monitor region.
     */
    private int lastMonitorExitIndex;
    /**
     * NONE, ENTERED after MONITORENTER until the next label, EXITED after MONITOREXIT until a
     * jump, return or label handles it.
     */
    eMonitorState monitorState = eMonitorState.NONE;
    /**
     * State machine for java.util.concurrent lock calls: set by the invoke, then advanced by
     * ISTORE, ILOAD, constants and jumps, and consumed by the next label or by visitMethodInsn
     * itself.
     */
    ConcurrentLocksEnum concurrentLocks = ConcurrentLocksEnum.NONE;
    /**
     * Label name to the site recorded at a jump after tryLock, tryAcquire or a closed monitor
     * region; visitLabel reads it when the label follows a return or throw.
     */
    private HashMap<String, MonitorSite> tryLockBlocks;
    /**
     * Try-catch entries of the current method, filled by visitTryCatchBlock and searched by
     * handler label.
     */
    private ArrayList<ExceptionRecord> tryCatchRecords;
    /**
     * True between a typed catch handler's label and the next variable instruction or POP, which
     * then records a catch segment.
     */
    private boolean catchPending = false;
    private boolean isSynchronized;
    private boolean hasTryCatch;
    private boolean hasWait;
    private boolean hasSemaphore;
    private boolean hasThreadCall;
    private boolean monitorExitClosed;
    /**
     * Number of invokes other than constructors and class initializers in the method; zero at
     * visitEnd makes the method a propagation candidate.
     */
    private int invokeIndex;
    /**
     * Set after a Thread.start call; the next variable instruction or label opens a new block.
     */
    private boolean threadStartPending;
    private boolean joinPending;
    /**
     * Set by any return or ATHROW; the next label with no pending event then checks tryLockBlocks
     * and the jump targets.
     */
    private boolean afterReturn;
    private boolean waitPending;
    private boolean awaitPending;
    private boolean heldPending;
    private boolean hasMonitorEnter;
    private boolean hasLockCall;
    /**
     * Dotted chain of consecutive GETFIELD names, such as a.b.c, used as the resolved name of the
     * last field in the chain; almost every other instruction clears it.
     */
    private StringBuffer fieldPath = null;
    /**
     * Method name plus descriptor, such as run()V; key of the method in syncBlockDetails and in
     * the registry.
     */
    private String methodKey = null;
    /**
     * Slot where the boolean result of tryLock or tryAcquire was stored; -1 when none.
     */
    private int tryLockVar;
    /**
     * Bytes from the start of a wait or await call to the next label or jump; subtracted from
     * codeOffset to find the segment before the call.
     */
    private int waitCallLength;
    private int semaphoreCallLength = 0;
    private boolean semaphorePending;
    private int joinCallLength;
    private int labelCount;
    private int unlockCount;
    private int lockCount;
    /**
     * Slot of the lock object for a tryLock or tryAcquire block, or -1 when the lock is taken from
     * the stack entry instead.
     */
    private int tryLockTarget;
    private int jumpCount;
    private int monitorEnterCount;
    private int monitorExitCount;
    /**
     * instructionCount of each ALOAD mapped to {slot, codeOffset, aloadCount}; closeLockRegion
     * walks back through it.
     */
    private IntArrayMap aloadPositions = null;
    /**
     * Per instruction, the opcode and for some kinds a string: the type for type instructions,
     * desc=owner/name for field instructions, the slot number for variable instructions.
     */
    private StringAndIntTable opcodeLog = null;
    /**
     * Counts instructions passed to the counting visit methods; labels, try-catch entries,
     * local-variable entries and invokedynamic are not counted.
     */
    int instructionCount = 0;
    /**
     * Set when the method allocates its own class with NEW or an array instruction; visitFieldInsn
     * then treats own-class fields on a receiver other than slot 0 as foreign.
     */
    private boolean allocatesOwnClass;
    /**
     * codeOffset just after a lock() call; visitInsn resets it to -1, so it equals codeOffset at a
     * return only when the return comes right after the call.
     */
    private int lockReturnOffset;
    /**
     * Offset and opcode of the last one-byte constant push, compared against codeOffset to see
     * whether a field write stores that constant.
     */
    private ValueCode lastConst;
    /**
     * Set when the class extends a known class loader or a method allocates a type whose name ends
     * in ClassLoader.
     */
    private boolean classLoaderFlag = false;
    private KlassObject klassObject;
    private MO currentMo;
    private boolean hasVolatileFields;
    private boolean accessesVolatile;
    /**
     * Number of declared parameters, not slots, of the current method; a long or double still
     * counts one.
     */
    private int argCount;
    private boolean hasRefParams;
    /**
     * Models recent loads, stores, field reads, dups and class constants; getLast gives the latest
     * entry, which lock, unlock, tryLock and jump handling inspect.
     */
    private ExecutionTracker stackTracker = new ExecutionTracker();
    /**
     * Records constructor calls and the slots the new objects are stored in, so accesses through
     * objects created in this method are not recorded.
     */
    private LabelMap newObjectTracker = new LabelMap();
    /**
     * Stack of slots pushed by ALOAD and popped by field and array instructions; it approximates
     * which local the receiver of a field access came from.
     */
    private FastStack<Integer> frameStack;
    /**
     * Callee hash to owner descriptor, used by collectPropagatableMethods to ask the Repository
     * about callees in other classes.
     */
    private IntListMap calleeOwners;
    /**
     * True after ALOAD 0 in an instance method until the next invoke; stored with each call to say
     * whether this was loaded for it.
     */
    private boolean thisLoaded;
    /**
     * Set by markSkipped when buildResult found lock/unlock methods; a later buildResult then
     * builds the registry instead of skipping again.
     */
    private boolean skipFlag;
    /**
     * Set when a call targets a method the Repository knows to lock or unlock; it keeps segments
     * alive in pruneSegments and changes flushing in visitEnd.
     */
    private boolean callsLockMethod;
    /**
     * ICONST_0 or ICONST_1 loaded after the tryLock result, so IF_ICMPNE can be read as a test for
     * true or for false; -1 otherwise.
     */
    private int tryLockConst;
    /**
     * When true, buildResult skips collectPropagatableMethods and with it syncAccessingSegments.
     */
    private boolean skipDependencies;
    private int classVersion;
    /**
     * Bytes since the last field read, or -1 when no read is being followed; a conditional jump
     * whose distance matches treats the read field as the tested value.
     */
    private int fieldReadDistance;
    /**
     * Last integer, float or string LDC value in a constructor or class initializer of a class
     * with volatile fields, with its offset, used as an initial volatile value.
     */
    private final NameIndexPair nameIndex = new NameIndexPair();
    /**
     * Describes the last invoke that returned an object; lock, unlock and tryLock calls copy it
     * when that invoke was the previous instruction or the one before a CHECKCAST.
     */
    private FrameSnapshot frameSnapshot;
    /**
     * Parameter slots loaded in the method, each with a flag that turns true once an array store
     * went through that slot.
     */
    private final List<IntBool> localSlots = new ArrayList<>();

    static {
        // Configuration and the shared factory are set up once per class load, before any Visitor
        // exists.
        SumConfig config = SumConfig.getInstance();
        factory = new ObjectFactory();
        instrumentOptions = config.getCommonSetting("iopts");
        monitoredMethods = Collections.synchronizedSet(new HashSet<MO>());
    }

    /**
     * This constructor builds all collaborators through initState; the forwarding constructor
     * below does not.
     */
    Visitor(int api) {
        super(api);
        initState();
    }

    /**
     * Forwards to another ClassVisitor without calling initState, so every collaborator field
     * stays null until initState is called.
     */
    public Visitor(final int api, final ClassVisitor cv) {
        super(api, cv);
    }

    protected final void setSkipDependencies(boolean skipDependencies) {
        this.skipDependencies = skipDependencies;
    }

    /**
     * Creates every collaborator fresh; calling it again discards all results collected so far,
     * including the details of earlier methods in syncBlockDetails.
     */
    protected final void initState() {
        frameSnapshot = new FrameSnapshot();
        blockTracker = new DependencyMap();
        jumpTargets = new JumpInfoList();
        reflectionTracker = new FieldAccessTracker();
        fieldPath = new StringBuffer();
        syncBlockDetails = new SyncBlockDetailMap();
        klassObject = new KlassObject();
        propagationCandidates = new ClassNameSet();
        methodParamSlots = new ListIndex();
        semaphoreMethods = new StringSet();
        answers = new AnswerMap();
        calledMethods = new ArrayList<StrIntBool>();
        frameStack = new FastStack<Integer>();
        calleeOwners = new IntListMap();
        tryCatchRecords = new ArrayList<ExceptionRecord>();
        lastConst = new ValueCode();
        volatileNames = new ArrayList<String>();
        descriptorInfo = new DescriptorInfo();
        aloadPositions = new IntArrayMap();
        opcodeLog = new StringAndIntTable();
        tryLockBlocks = new HashMap<String, MonitorSite>();
    }

    protected void markSkipped() {
        skipFlag = true;
    }

    protected boolean isSkipped() {
        return skipFlag;
    }

    /* ***************************************************************
                       ClassVisitor
   *************************************************************** */
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Resets the class-level volatile flags and starts a new class model; klassObject is
        // reused, so a second visit overwrites its class facts rather than creating a new object.
        classVersion = version;
        classContent = factory.createClassesContentClassContent();
        classContent.setName(name);
        classContent.setSuper(superName);
        classContent.setAccess(access);
        hasVolatileFields = false;
        accessesVolatile = false;
        // Class names are kept in descriptor form, so a/b/C becomes La/b/C;, the same form later
        // used for Repository lookups.
        klassObject.setClassName("L" + name + ";");
        if ((access & ACC_FINAL) == ACC_FINAL) {
            klassObject.setIsFinal(true);
        } else klassObject.setIsFinal(false);
        klassObject.setClassSuperClass(superName);
        // Access is read in the order protected, private, public; with none of these bits set the
        // class is package-private.
        if ((access & ACC_PROTECTED) == ACC_PROTECTED) {
            klassObject.setClassAccess(AccessEnum.PROTECTED);
        } else {
            if ((access & ACC_PRIVATE) == ACC_PRIVATE) {
                klassObject.setClassAccess(AccessEnum.PRIVATE);
            } else {
                if ((access & ACC_PUBLIC) == ACC_PUBLIC) {
                    klassObject.setClassAccess(AccessEnum.PUBLIC);
                } else klassObject.setClassAccess(AccessEnum.PACKAGE_PRIVATE);
            }
        }
        // Only a direct subclass of Thread is flagged; the second test covers any superclass in
        // java/util/concurrent/locks whose name starts with Reentrant.
        if (superName.equals("java/lang/Thread")) {
            classContent.setT(true);
            klassObject.setIsThread(true);
        } else if (superName.startsWith("java/util/concurrent/locks/Reentrant")) {
            classContent.setL(true);
            klassObject.setIsLock(true);
        }
        // The loop stops at the first Condition interface, so the flags are set once.
        if (interfaces != null) {
            for (String iface : interfaces) {
                if (iface.equals("java/util/concurrent/locks/Condition")) {
                    classContent.setC(true);
                    klassObject.setIsCondition(true);
                    break;
                }
            }
        }
        // A subclass of a known class loader is registered as one too, so its own subclasses
        // visited later are recognized as well.
        if (Repository.knownClassLoaderName(superName)) {
            klassObject.setIsClassLoader(true);
            Repository.addToKnownClassLoaderNames(name);
            classLoaderFlag = true;
        }
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        super.visitOuterClass(owner, name, desc);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return super.visitAnnotation(desc, visible);
    }

    @Override
    public void visitAttribute(Attribute attribute) {
        super.visitAttribute(attribute);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public void visitSource(final String file, final String debug) {
        super.visitSource(file, debug);
    }

    /* ***************************************************************
                       Field Visitor
       *************************************************************** */
    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // Each field goes into both the XML field list and klassObject's member map; a failure is
        // logged and the field is still passed on to the next visitor.
        try {
            if (null == classContent.getFields()) {
                ClassesContent.ClassContent.Fields fields = factory.createClassesContentClassContentFields();
                classContent.setFields(fields);
            }
            List fa = classContent.getFields().getField();
            ClassesContent.ClassContent.Fields.Field field = factory.createClassesContentClassContentFieldsField();
            ValueMember fo = new ValueMember();
            fo.setName(name);
            fo.setKlass(klassObject);
            if ((access & ACC_PROTECTED) == ACC_PROTECTED) {
                fo.setAccess(AccessEnum.PROTECTED);
            } else {
                if ((access & ACC_PRIVATE) == ACC_PRIVATE) {
                    fo.setAccess(AccessEnum.PRIVATE);
                } else {
                    if ((access & ACC_PUBLIC) == ACC_PUBLIC) {
                        fo.setAccess(AccessEnum.PUBLIC);
                    } else fo.setAccess(AccessEnum.PACKAGE_PRIVATE);
                }
            }
            // Final and volatile fields set the same class-wide flag on klassObject.
            if ((access & ACC_FINAL) == ACC_FINAL) {
                fo.setFinal(true);
                klassObject.setVolatileOrFinalFieldsPresent();
            }
            if ((access & ACC_STATIC) == ACC_STATIC) {
                fo.setStatic(true);
            }
            // hasVolatileFields later makes every method of the class non-propagatable and makes
            // buildResult attach volatile information.
            if ((access & ACC_VOLATILE) == ACC_VOLATILE) {
                fo.setVolatile(true);
                hasVolatileFields = true;
                klassObject.setVolatileOrFinalFieldsPresent();
            }
            field.setName(name);
            field.setAccess(access);
            // Type and value type are only set when the field has no generic signature, so a
            // generic field keeps no value type here.
            if (signature == null) {
                String t2 = descriptorToTypeName(desc);
                field.setType(t2);
                // A primitive gives its letter; Z C B S I F J D are the cases 1 to 8.
                if (t2.length() == 1 && "ZCBSIFJD".indexOf(t2) >= 0) {
                    // A one-letter type name is a primitive; its index in ZCBSIFJD plus one picks
                    // the case, so J gives 7 and LONG.
                    switch ("ZCBSIFJD".indexOf(t2) + 1) {
                        case 1:              // boolean
                            fo.setValueType(ValueTypeEnum.BOOLEAN);
                            break;
                        case 2:              // char
                            fo.setValueType(ValueTypeEnum.CHAR);
                            break;
                        case 3:              // byte
                            fo.setValueType(ValueTypeEnum.BYTE);
                            break;
                        case 4:              // short
                            fo.setValueType(ValueTypeEnum.SHORT);
                            break;
                        case 5:
                            fo.setValueType(ValueTypeEnum.INT);
                            break;
                        case 6:
                            fo.setValueType(ValueTypeEnum.FLOAT);
                            break;
                        case 7:
                            fo.setValueType(ValueTypeEnum.LONG);
                            break;
                        case 8:
                            fo.setValueType(ValueTypeEnum.DOUBLE);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Any other name, such as java/lang/String, is wrapped as Ljava/lang/String;
                    // and marked REF.
                    fo.setSignature("L" + t2 + ";");
                    fo.setValueType(ValueTypeEnum.REF);
                }
            }
            fa.add(field);
            klassObject.addMemberField(fo);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "vF", klassObject.getClassName() + " " + e.toString());
        }
        return super.visitField(access, name, desc, signature, value);
    }

    /* ***************************************************************
                       Method Visitor
       *************************************************************** */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // One Visitor handles every method of a class, so all per-method state is reset here.
        // tryLockBlocks belongs to this Visitor and is cleared below.
        try {
            // -1 marks no value yet for tryLockTarget, lastLoadedVar, fieldReadDistance,
            // tryLockVar, tryLockConst and lockReturnOffset; all counters restart at 0.
            callsLockMethod = false;
            allocatesOwnClass = false;
            argCount = 0;
            hasRefParams = false;
            tryLockTarget = -1;
            lastLoadedVar = -1;
            fieldAccessCount = 0;
            arrayLoadCount = 0;
            aloadCount = 0;
            lastMonitorExitIndex = 0;
            instructionCount = 0;
            descriptorInfo.reset();
            volatileNames.clear();
            blockTracker.reset();
            jumpTargets.clear();
            reflectionTracker.reset();
            tryCatchRecords.clear();
            catchPending = false;
            calledMethods.clear();
            frameStack.clear();
            aloadPositions.clear();
            opcodeLog.clear();
            localSlots.clear();
            afterReturn = false;
            monitorState = eMonitorState.NONE;
            waitPending = false;
            waitCallLength = 0;
            semaphoreCallLength = 0;
            semaphorePending = false;
            joinCallLength = 0;
            threadStartPending = false;
            joinPending = false;
            concurrentLocks = ConcurrentLocksEnum.NONE;
            hasMonitorEnter = false;
            hasLockCall = false;
            awaitPending = false;
            heldPending = false;
            hasWait = false;
            hasThreadCall = false;
            hasTryCatch = false;
            hasSemaphore = false;
            invokeIndex = 0;
            codeOffset = 0;
            fieldReadDistance = -1;
            tryLockVar = -1;
            tryLockConst = -1;
            labelCount = 0;
            unlockCount = 0;
            lockCount = 0;
            monitorEnterCount = 0;
            monitorExitCount = 0;
            jumpCount = 0;
            lastStoredVar = 0;
            monitorExitClosed = false;
            tryLockBlocks.clear();
            stackTracker.reset();
            nameIndex.reset();
            frameSnapshot.reset();
            newObjectTracker.reset();
            lastConst.reset();
            lockReturnOffset = -1;

            // The Methods container is created on the first method of the class.
            if (null == classContent.getMethods()) {
                ClassesContent.ClassContent.Methods methods = factory.createClassesContentClassContentMethods();
                classContent.setMethods(methods);
            }

            // methodKey joins name and descriptor, e.g. wait(J)V, and addMethod opens this
            // method's detail list in syncBlockDetails.
            methodKey = name + desc;
            syncBlockDetails.addMethod(methodKey);
            isSynchronized = (access & ACC_SYNCHRONIZED) == ACC_SYNCHRONIZED;
            currentMo = new MO();
            currentMo.setOwner(klassObject);
            if ((access & ACC_STATIC) == ACC_STATIC) {
                currentMo.setIsStatic(true);
            } else currentMo.setIsStatic(false);
            if ((access & ACC_SYNCHRONIZED) == ACC_SYNCHRONIZED) {
                currentMo.setIsSynchronized(true);
            } else currentMo.setIsSynchronized(false);
            if ((access & ACC_PROTECTED) == ACC_PROTECTED) {
                currentMo.setAccess(AccessEnum.PROTECTED);
            } else {
                if ((access & ACC_PRIVATE) == ACC_PRIVATE) {
                    currentMo.setAccess(AccessEnum.PRIVATE);
                } else {
                    if ((access & ACC_PUBLIC) == ACC_PUBLIC) {
                        currentMo.setAccess(AccessEnum.PUBLIC);
                    } else currentMo.setAccess(AccessEnum.PACKAGE_PRIVATE);
                }
            }
            String returnType = typeToReadableName(Type.getReturnType(desc));
            Type[] t = Type.getArgumentTypes(desc);
            // argCount counts parameters, not slots; later slot tests compare slot numbers against
            // it.
            argCount = t.length;

            ClassesContent.ClassContent.Methods.Method method = factory.createClassesContentClassContentMethodsMethod();
            method.setName(name);
            method.setReturnType(returnType);
            method.setSign(desc);
            currentMo.setName(name);
            currentMo.setSignature(desc);
            currentMo.calculateQualifiedHashValue();

            // Slot of each reference parameter: incrA adds one for this, incrB one for each
            // earlier long or double. Example: instance method (JLjava/lang/String;)V, the long
            // sets incrB to 1, so the String at j = 1 gets slot 1 + 1 + 1 = 3.
            if (t.length > 0) {
                int incrA = currentMo.getIsStatic() ? 0 : 1;
                int incrB = 0;
                for (int j = 0; j < t.length; j++) {
                    String p = typeToDescriptor(t[j]);
                    if (p.startsWith("L") || p.startsWith("[")) {
                        currentMo.addReferenceParameter(p, incrB + j + incrA);
                        hasRefParams = true;
                    } else if (p.equals("J") || p.equals("D")) {
                        incrB++;        // long and double take two slots
                    }
                }
            }

            classContent.getMethods().getMethod().add(method);
            method.setAccess(access);
            currentMethod = method;

            // A new method starts with one segment at offset 0, which becomes both currentSeg and
            // firstSeg.
            ClassesContent.ClassContent.Methods.Method.AccSegments segs = currentMethod.getAccSegments();
            if (null == segs) {
                segs = factory.createClassesContentClassContentMethodsMethodAccSegments();
                currentMethod.setAccSegments(segs);
            }
            List seg = segs.getSeg();
            Iterator it = seg.iterator();
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg;
            if (false == it.hasNext()) {
                eSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
                eSeg.setOffset(codeOffset);
                seg.add(eSeg);
            } else {
                eSeg = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) it.next();
            }
            currentSeg = eSeg;
            firstSeg = eSeg;

            // The MO joins klassObject's method map now, before its accesses are known; visitEnd
            // fills them in.
            klassObject.addKlassMethod(currentMo);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "vM", klassObject.getClassName() + " " + e.toString());
        }
        // The InstructionVisitor forwards every event to the next visitor and is returned even
        // when the setup above failed and was logged.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        return new InstructionVisitor(ASM9, mv);
    }

    private void clearFieldPath() {
        fieldPath.delete(0, fieldPath.length());
    }

    // ********************************************************************************
    //                           methods to process Blocks
    // ********************************************************************************

    private void lockBlockStart(FrameSnapshot snapshot) {
        // Called right after a lock() invoke, when codeOffset is already past the call, so the
        // lock segment starts at the next instruction; the detail stores the latest stack entry,
        // the lock count and any frame snapshot.
        hasLockCall = true;
        startSegment("lock");
        blockTracker.markBlock(codeOffset);
        addLockDetail(codeOffset, MSBDTEnum.LOCK, stackTracker.getLast(), lockCount, snapshot);
        concurrentLocks = ConcurrentLocksEnum.NONE;
    }

    /**
     * Opens a block segment after a call to a method known to lock; the detail records the given
     * offset with the running invoke count.
     */
    private void blockCallStart(int offset) {
        startSegment("block");
        blockTracker.markBlock(codeOffset);
        addSimpleDetail(offset, invokeIndex, MSBDTEnum.LOCKCALL);
    }

    /**
     * Records a reference-parameter access in firstSeg under a name such as Ljava/util/List;:2,
     * whose resolved name is the part before the colon. A second access of the other kind turns r
     * or w into rw; the name must contain a colon for substring to succeed.
     */
    private void addFieldAccesses(String name, String desc, String a) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fields = firstSeg.getFields();
        if (null == fields) {
            fields = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFields();
            firstSeg.setFields(fields);
        }
        List fa = fields.getField();
        boolean fb = false;
        for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field f : (List<ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field>) fa) {
            if (!f.getName().equals(name)) {
                continue;
            }
            String ac = f.getAccType();
            if (!ac.equals("rw") && !ac.equals(a))   // if not both .. set 'both'
                f.setAccType("rw");
            fb = true;
            break;
        }
        if (!fb) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field f2 = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFieldsField();
            f2.setName(name);
            f2.setResolved(name.substring(0, name.indexOf(":")));
            f2.setFieldType(desc);
            f2.setAccType(a);
            fa.add(f2);
        }
    }

    /**
     * Negative offsets mark segments closed by an unlock, monitor exit, wait or similar event. If
     * every segment is negative, all are dropped unless the method calls a lock method; if all but
     * one are, they are dropped only when the first listed segment has no fields and the method
     * has no wait, thread call, synchronized flag, try-catch, semaphore or lock-method call.
     * Example: segments at 0 and -40 with no fields at 0 are both removed.
     */
    private void pruneSegments() {
        ClassesContent.ClassContent.Methods.Method.AccSegments segs = currentMethod.getAccSegments();
        List segA = segs.getSeg();
        int snum = segA.size();
        int a = 0;
        for (int i = 0; i < snum; i++)
            if (((ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) segA.get(i)).getOffset() < 0) a++;

        if (a == snum) {     // ALL segments records have negative offset
            if (!callsLockMethod) {
                segs.getSeg().clear();
            }
        } else if (a == snum - 1) {                  // all but one segment record is negative
            boolean b = true;
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg s02 = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) segA.get(0);
            if (null != s02) {
                ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fields = s02.getFields();
                if (fields != null && fields.getField().size() > 0) b = false;
            }
            if (b && !hasWait && !hasThreadCall && !isSynchronized && !hasTryCatch && !hasSemaphore && !callsLockMethod)
                segs.getSeg().clear();
        }
    }

    /**
     * Counts field entries over all segments, skipping reads of fields whose type lies in
     * java/util/concurrent/locks, so a method that only reads a lock field counts zero; visitEnd
     * uses this to clear lock-only or unlock-only methods.
     */
    int countUnresolvedFields() {
        int num = 0;
        for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg s : currentMethod.getAccSegments().getSeg()) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fields = s.getFields();
            if (fields != null) {
                for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field f : fields.getField()) {
                    String t = f.getFieldType();
                    String a = f.getAccType();
                    if (t.startsWith("Ljava/util/concurrent/locks/") && a.equals("r")) continue;
                    num++;
                }
            }
        }
        return num;
    }

    private String descriptorToTypeName(String s) {
        return typeToReadableName(Type.getType(s));
    }

    /**
     * Builds a readable type name: primitives keep their letter, objects give their internal name,
     * and arrays add " []" per dimension, so int[][] gives I [] [] and String[] gives
     * java/lang/String []. Other sorts give null.
     */
    private String typeToReadableName(Type type) {
        String descriptor = null;
        switch (type.getSort()) {
            case Type.VOID:
                descriptor = "V";
                break;
            case Type.BOOLEAN:
                descriptor = "Z";
                break;
            case Type.CHAR:
                descriptor = "C";
                break;
            case Type.BYTE:
                descriptor = "B";
                break;
            case Type.SHORT:
                descriptor = "S";
                break;
            case Type.INT:
                descriptor = "I";
                break;
            case Type.FLOAT:
                descriptor = "F";
                break;
            case Type.LONG:
                descriptor = "J";
                break;
            case Type.DOUBLE:
                descriptor = "D";
                break;
            case Type.ARRAY:
                descriptor = typeToReadableName(type.getElementType()) + " []".repeat(type.getDimensions());
                break;
            case Type.OBJECT:
                descriptor = type.getInternalName();
                break;
            default:
                break;
        }
        return descriptor;
    }

    private String typeToDescriptor(Type type) {
        String descriptor = null;
        switch (type.getSort()) {
            case Type.VOID:
                descriptor = "V";
                break;
            case Type.BOOLEAN:
                descriptor = "Z";
                break;
            case Type.CHAR:
                descriptor = "C";
                break;
            case Type.BYTE:
                descriptor = "B";
                break;
            case Type.SHORT:
                descriptor = "S";
                break;
            case Type.INT:
                descriptor = "I";
                break;
            case Type.FLOAT:
                descriptor = "F";
                break;
            case Type.LONG:
                descriptor = "J";
                break;
            case Type.DOUBLE:
                descriptor = "D";
                break;
            case Type.ARRAY:
                descriptor = "[".repeat(type.getDimensions()) + typeToDescriptor(type.getElementType());
                break;
            case Type.OBJECT:
                descriptor = "L" + type.getInternalName() + ";";
                break;
            default:
                break;
        }
        return descriptor;
    }

    /**
     * Returns the first segment in list order whose offset equals idx exactly, or null; a negated
     * offset does not match its positive start.
     */
    private ClassesContent.ClassContent.Methods.Method.AccSegments.Seg findSegAtOffset(ClassesContent.ClassContent.Methods.Method m, int idx) {
        for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg s : m.getAccSegments().getSeg()) {
            if (s.getOffset() == idx) {
                return s;
            }
        }
        return null;
    }

    /**
     * Scans from the end of the list, so it returns the most recently added segment with offset at
     * or below idx, which need not be the one with the largest such offset; null when there is
     * none.
     */
    private ClassesContent.ClassContent.Methods.Method.AccSegments.Seg findSegAtOrBefore(ClassesContent.ClassContent.Methods.Method m, int idx) {
        List segA = m.getAccSegments().getSeg();
        ListIterator iterator = segA.listIterator(segA.size());
        while (iterator.hasPrevious()) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg s = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) iterator.previous();
            if (s.getOffset() <= idx) {
                return s;
            }
        }
        return null;
    }

    /**
     * Looks only at the last-added segment whose offset is at or below idx and removes it when it
     * is a lock segment; used when a return follows lock() directly.
     */
    private void removeLockSegment(ClassesContent.ClassContent.Methods.Method m, int idx) {
        List segA = m.getAccSegments().getSeg();
        ListIterator iterator = segA.listIterator(segA.size());
        while (iterator.hasPrevious()) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg s = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) iterator.previous();
            if (s.getOffset() > idx) {
                continue;
            }
            if (s.getType().equals("lock")) {
                iterator.remove();
            }
            break;
        }
    }

    /**
     * Matches by name in a segment's field list; null for a null segment or one without fields.
     */
    private ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field findFieldInSeg(ClassesContent.ClassContent.Methods.Method.AccSegments.Seg seg, String nm) {
        if (seg != null) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fs = seg.getFields();
            if (null != fs) {
                for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field f : fs.getField())
                    if (true == nm.equals(f.getName())) {
                        return f;
                    }
            }
        }
        return null;
    }

    /**
     * Appends fld itself, not a copy, creating the field list if needed; a null segment is
     * ignored.
     */
    private void addFieldToSeg(ClassesContent.ClassContent.Methods.Method.AccSegments.Seg seg, ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field fld) {
        if (null != seg) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fs = seg.getFields();
            if (null != fs) {
                fs.getField().add(fld);
            } else {
                ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fs2 = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFields();
                seg.setFields(fs2);
                fs2.getField().add(fld);
            }
        }
    }

    /**
     * Reuses the segment already at codeOffset and only fills its type when it has none, so the
     * first event at an offset decides the type; a null str leaves the type unset. The chosen
     * segment becomes currentSeg.
     */
    private void startSegment(String str) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, codeOffset);
        if (null == eSeg) {
            eSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            eSeg.setOffset(codeOffset);
            currentMethod.getAccSegments().getSeg().add(eSeg);
            eSeg.setType(str);
        } else if (str != null && eSeg.getType() == null) {
            eSeg.setType(str);
        }
        currentSeg = eSeg;
    }

    /**
     * Adds an untyped segment at codeOffset when none exists, without moving currentSeg.
     */
    private void ensureSegmentAtOffset() {
        if (null == findSegAtOffset(currentMethod, codeOffset)) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            eSeg.setOffset(codeOffset);
            currentMethod.getAccSegments().getSeg().add(eSeg);
        }
    }

    /**
     * Marks the segment at codeOffset as a catch segment unless it already has a type, and records
     * the catch position with label and instruction counts.
     */
    private void recordCatchSegment() {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, codeOffset);
        if (null == eSeg) {
            eSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            eSeg.setOffset(codeOffset);
            currentMethod.getAccSegments().getSeg().add(eSeg);
        }
        if (eSeg.getType() == null)
            eSeg.setType("catch");

        try {
            syncBlockDetails.addCatch(methodKey, codeOffset, labelCount, instructionCount);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "mcs", klassObject.getClassName() + " " + e.toString());
        }
    }

    /**
     * Multiplies the segment's offset by factor, so with -100 an offset of 12 becomes -1200, and
     * records a monitor-exited detail at that value; nothing happens when no segment starts at
     * offset.
     */
    private void markMonitorExitedSegment(int offset, int factor, int varIndex, int loadIndex) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, offset);
        int a = offset * factor;
        if (eSeg != null) {
            eSeg.setOffset(a);
            try {
                syncBlockDetails.addMonitorExit(methodKey, loadIndex, a, varIndex, -1, MSBDTEnum.BLOCK_MONITOR_EXITED, monitorExitCount);
            } catch (Exception e) {
                RaceLogger.logToCurrentWriter('E', visitorClassName, "risfeosb", klassObject.getClassName() + " " + e.toString());
            }
        }
    }

    /**
     * Used when the ALOAD before a MONITOREXIT belongs to the MONITORENTER block; it only marks
     * the block in syncBlockDetails and leaves the segment offset unchanged.
     */
    private void recordBlockAtOffset(int j) {
        if (findSegAtOffset(currentMethod, j) == null) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, null, klassObject.getClassName() + " " + "unexpected: Not found segment for offset " + j);
            return;
        }
        syncBlockDetails.setMonitorEnterExit(methodKey, j);
    }

    /**
     * Like markMonitorExitedSegment, but creates the segment when missing; with factor -1 a
     * segment at 30 becomes -30.
     */
    private void addMonitorSegment(int offset, int factor, int varIndex, int loadIndex) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, offset);
        int a = offset * factor;
        if (null == eSeg) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg newSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            newSeg.setOffset(a);
            currentMethod.getAccSegments().getSeg().add(newSeg);
        } else {
            eSeg.setOffset(a);
        }
        try {
            syncBlockDetails.addMonitorExit(methodKey, loadIndex, a, varIndex, -1, MSBDTEnum.BLOCK_MONITOR_EXITED, monitorExitCount);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "misfeosb", klassObject.getClassName() + " " + e.toString());
        }
    }

    /**
     * Closes the segment that started at or before possibleStart by negating its offset, e.g. 20
     * becomes -20, and returns the new value. When that segment is a lock segment and the current
     * basic block is the one right after its monitor start, the unlock is merged into the lock
     * detail instead. A segment at 0 cannot be marked by negation, so a new one at -possibleStart
     * is added.
     */
    private int recordUnlockSegment(int possibleStart, int varIndex, FrameSnapshot snapshot, String instanceName) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOrBefore(currentMethod, possibleStart);
        boolean mergeWithLock = false;
        int segOffset = eSeg.getOffset();
        int monitorStartPC = -1;
        String type = eSeg.getType();
        if (type != null && type.equals("lock")) monitorStartPC = syncBlockDetails.findMonitorStart(methodKey, segOffset);
        int a = segOffset * -1;
        boolean hasEntry = true;
        // The block index defaults to 1; an index of 32767 or more is treated as having no stack
        // entry.
        int currentBB = 1;
        FrameStack sse = stackTracker.getLast();
        if (sse != null) {
            int c = sse.getBlockIndex();
            if (c < 32767) {
                currentBB = c;
            } else hasEntry = false;
        }
        if (currentBB == monitorStartPC + 1) {
            mergeWithLock = true;
        }
        if (!mergeWithLock && a == 0) {
            eSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            a = -1 * possibleStart;
            currentMethod.getAccSegments().getSeg().add(eSeg);
        }
        eSeg.setOffset(a);
        try {
            if (mergeWithLock) {
                syncBlockDetails.mergeUnlock(methodKey, segOffset);
            } else {
                String nm = blockTracker.getBlockName(currentBB);
                boolean wdf = false;
                if (hasEntry) {
                    syncBlockDetails.addUnlock(methodKey, a, varIndex, -1, unlockCount, MSBDTEnum.UNLOCK, stackTracker.getLast(), -1, nm, -1, -1, snapshot, currentBB, wdf, instanceName);
                } else {
                    syncBlockDetails.addUnlock(methodKey, a, varIndex, -1, unlockCount, MSBDTEnum.UNLOCK, null, -1, nm, -1, -1, snapshot, currentBB, wdf, instanceName);
                }
            }
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "misptu", klassObject.getClassName() + " " + e.toString());
        }
        return a;
    }

    /**
     * Turns the segment at i into i * j; callers pass -100, so 14 becomes -1400, and the detail
     * offset is updated under WAIT1. A missing segment is created at the product without a detail
     * update.
     */
    private void recordSemaphoreSegment(int i, int j) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, i);
        int a = i * j;
        if (null == eSeg) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg newSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            newSeg.setOffset(a);
            currentMethod.getAccSegments().getSeg().add(newSeg);
        } else {
            syncBlockDetails.updateOffset(methodKey, i, a, MSBDTEnum.WAIT1);
            eSeg.setOffset(a);
        }
    }

    /**
     * Same scheme as recordSemaphoreSegment, for a wait call.
     */
    private void recordWaitSegment(int i, int j) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, i);
        int a = i * j;
        if (null == eSeg) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg newSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            newSeg.setOffset(a);
            currentMethod.getAccSegments().getSeg().add(newSeg);
        } else {
            syncBlockDetails.updateOffset(methodKey, i, a, MSBDTEnum.WAIT1);
            eSeg.setOffset(a);
        }
    }

    /**
     * Same scheme under JOIN1; visitLabel passes codeOffset minus the join call length.
     */
    private void recordJoinSegment(int i, int j) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, i);
        int a = i * j;
        if (null == eSeg) {
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg newSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            newSeg.setOffset(a);
            currentMethod.getAccSegments().getSeg().add(newSeg);
        } else {
            syncBlockDetails.updateOffset(methodKey, i, a, MSBDTEnum.JOIN1);
            eSeg.setOffset(a);
        }
    }

    /**
     * Always adds a new segment typed held_by_cur_thr, even when one already exists at i.
     */
    private void recordHeldByCurrentThread(int i) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
        eSeg.setOffset(i);
        eSeg.setType("held_by_cur_thr");
        currentMethod.getAccSegments().getSeg().add(eSeg);
    }

    /**
     * Always adds an untyped segment, even when one exists at i; used to open a fresh segment
     * after a wait, join or semaphore call.
     */
    private void addSegmentAtOffset(int i) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
        eSeg.setOffset(i);
        currentMethod.getAccSegments().getSeg().add(eSeg);
    }

    /**
     * Tags the segment at i as await1 unless it has a type; buildResult negates await1 offsets
     * when passing them to the registry.
     */
    private void markAwait1(int i) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, i);
        if (null == eSeg) {
            eSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
            eSeg.setOffset(i);
            eSeg.setType("await1");
            currentMethod.getAccSegments().getSeg().add(eSeg);
        } else {
            if (eSeg.getType() == null)
                eSeg.setType("await1");
        }
    }

    /**
     * This and the following wrappers call syncBlockDetails and log any exception, so one failed
     * record does not end the visit of the method.
     */
    private void addSimpleBlockDetail(int offset, int varIndex, int lockDepth, MSBDTEnum sbdt, int mapIndex, FrameSnapshot snapshot) {
        try {
            syncBlockDetails.addDetail(methodKey, offset, varIndex, -1, lockDepth, sbdt, null, -1, null, mapIndex, -1, snapshot, instructionCount);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "addSBI_1", klassObject.getClassName() + " " + e.toString());
        }
    }

    private void addBlockDetail(int offset, int varIndex, int lockDepth, MSBDTEnum sbdt, FrameStack entry, String nInst, int mapIndex) {
        try {
            syncBlockDetails.addDetail(methodKey, offset, varIndex, labelCount, -1, sbdt, entry, lockDepth, nInst, mapIndex, -1, null, instructionCount);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "addSBI", klassObject.getClassName() + " " + e.toString());
        }
    }

    private void addEnterDetail(int offset, int mapIndex, String nInst) {
        try {
            syncBlockDetails.addDetail(methodKey, offset, -1000, -1, -1, MSBDTEnum.MONITORENTER, null, -1, nInst, mapIndex, -1, null, -1);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "addSBI0", klassObject.getClassName() + " " + e.toString());
        }
    }

    private void addLockDetail(int offset, MSBDTEnum sbdt, FrameStack entry, int lockDepth, FrameSnapshot snapshot) {
        try {
            syncBlockDetails.addLockDetail(methodKey, offset, lockDepth, sbdt, entry, snapshot, instructionCount);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "addSBILNL", klassObject.getClassName() + " " + e.toString());
        }
    }

    private void addSimpleDetail(int i1, int i2, MSBDTEnum sbdt) {
        try {
            syncBlockDetails.addSimple(methodKey, i1, i2, sbdt);
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "addSBIACLM", klassObject.getClassName() + " " + e.toString());
        }
    }

    /**
     * After a call to a method known to unlock, finds the block opened at the current label count
     * and tags its segment with offset times -100, or -100 for offset 0 since 0 times -100 stays
     * 0; e.g. 16 becomes -1600. A missing segment is created with that tag; an existing one is
     * retyped unlockcall, with its detail updated or a new call detail added.
     */
    private void recordUnlockCall() {
        ThreadState byLabel = blockTracker.findByLabelIndex(labelCount);
        if (byLabel != null) {
            int a = byLabel.getIndex();
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, a);
            int compareIdx = a != 0 ? a * -100 : -100;
            if (null == eSeg) {
                ClassesContent.ClassContent.Methods.Method.AccSegments.Seg newSeg = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
                newSeg.setOffset(compareIdx);
                currentMethod.getAccSegments().getSeg().add(newSeg);
                syncBlockDetails.addCall(methodKey, compareIdx, labelCount, MSBDTEnum.UNLOCKCALL);
            } else {
                if (false == syncBlockDetails.updateOffset(methodKey, a, compareIdx, MSBDTEnum.UNLOCKCALL))
                    syncBlockDetails.addCall(methodKey, compareIdx, labelCount, MSBDTEnum.UNLOCKCALL);
                eSeg.setOffset(compareIdx);
                eSeg.setType("unlockcall");
            }
        }
    }

    /**
     * For each jump whose target label opened a block whose segment already holds fields, copies
     * those fields into the segment that was current at the jump, so the segment a jump leaves
     * from also lists the accesses of the block it jumps to.
     */
    private void resolveLocalLocks() {
        int n = jumpTargets.size();
        try {
            for (int i = 0; i < n; i++) {
                NamedOffset jump = jumpTargets.get(i);
                String targetLabel = jump.getName();
                int jumpOffset = jump.getIndex();
                ThreadState threadState = blockTracker.findByName(targetLabel);
                if (threadState != null) {
                    int start = threadState.getIndex();
                    ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, start);
                    if (eSeg != null) {
                        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fs = eSeg.getFields();
                        if (fs != null && fs.getField().size() > 0) {
                            mergeSegFields(findSegAtOffset(currentMethod, jumpOffset), eSeg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "rJ", klassObject.getClassName() + " " + e.toString());
        }
    }

    /**
     * Source fields missing from destSeg are added as the same objects; a field present in both
     * becomes rw when destSeg's access does not already contain the source's, so r plus w gives rw
     * and rw plus r stays rw. A null destSeg changes nothing.
     */
    private void mergeSegFields(ClassesContent.ClassContent.Methods.Method.AccSegments.Seg destSeg, ClassesContent.ClassContent.Methods.Method.AccSegments.Seg srcSeg) {
        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields srcFields = srcSeg.getFields();
        if (srcFields != null) {
            for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field srcField : srcFields.getField()) {
                ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field destField = findFieldInSeg(destSeg, srcField.getName());
                if (destField == null) {
                    addFieldToSeg(destSeg, srcField);
                    continue;
                }
                if (false == destField.getAccType().equals(srcField.getAccType())
                        && false == destField.getAccType().contains(srcField.getAccType())) {   // mixed access
                    String aF = destField.getAccType();
                    if (!aF.equals(srcField.getAccType())) {
                        destField.setAccType("rw");
                        continue;
                    }
                    destField.setAccType(aF);
                }
            }
        }
    }

    /**
     * Drops segments of blocks that saw no lock activity. Blocks not marked trying lose their
     * segment at the block offset when it is untyped; waiting blocks and, with flushAll, the block
     * at offset 0 are skipped. For trying blocks, a segment tagged -100 times the offset is left
     * alone, a segment with fields is kept, and an empty or missing field list leads to removal at
     * the block offset.
     */
    private void flushSegments(boolean flushAll) {
        List segA = currentMethod.getAccSegments().getSeg();
        for (ThreadState threadState : blockTracker.getBlocks()) {
            int i = threadState.getIndex();                    // start of BLOCK segment
            if (flushAll && i == 0) continue;
            boolean keep = threadState.isTrying();
            boolean foundNegative = false;
            if (threadState.isWaiting()) continue;
            if (!keep) {
                for (int k = segA.size() - 1; k >= 0; k--) {
                    try {
                        if (((ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) segA.get(k)).getOffset() == i) {
                            if (((ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) segA.get(k)).getType() == null)   // trying not to remove lock segments
                                segA.remove(k);
                            break;
                        }
                    } catch (Exception e) {
                        RaceLogger.logToCurrentWriter('E', visitorClassName, "removeTB", klassObject.getClassName() + " " + e.toString());
                    }
                }
                continue;
            }
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg eSeg = findSegAtOffset(currentMethod, i);
            if (eSeg == null) {
                if (null != findSegAtOffset(currentMethod, -100 * i)) {   // must be an unlockCall
                    continue;
                }
                eSeg = findSegAtOffset(currentMethod, -1 * i);           // should be an unlock
                if (null != eSeg) foundNegative = true;
            }
            if (null == eSeg && !foundNegative)
                continue;
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fs = eSeg.getFields();
            if (fs != null) {
                if (0 == fs.getField().size()) {
                    for (int k = segA.size() - 1; k >= 0; k--) {
                        if (((ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) segA.get(k)).getOffset() == i) {
                            segA.remove(k);
                            break;
                        }
                    }
                }
                continue;
            }
            // Given the skip of offset 0 under flushAll at the top, this continues only for a
            // segment found at the negated offset.
            if (flushAll && (!flushAll || i == 0) || foundNegative)          // i == 0 means thread start
                continue;
            removeSegmentAt(currentMethod, i);
        }
    }

    /**
     * Removes only the last-added segment whose offset is exactly idx.
     */
    private void removeSegmentAt(ClassesContent.ClassContent.Methods.Method m, int idx) {
        List segA = m.getAccSegments().getSeg();
        for (int k = segA.size() - 1; k >= 0; k--) {
            if (((ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) segA.get(k)).getOffset() == idx) {
                segA.remove(k);
                break;
            }
        }
    }

    /**
     * Prepares tryAcquire tracking: when the latest stack entry is a Semaphore, the block later
     * takes that entry and the target slot is -1; otherwise the last ALOAD slot is taken as the
     * semaphore.
     */
    private void setSemaphoreState() {
        tryLockVar = -1;
        FrameStack sse = stackTracker.getLast();
        String nm = null;
        if (sse != null)
            nm = sse.getTypeName();
        if (nm != null && nm.startsWith("Ljava/util/concurrent/Semaphore")) tryLockTarget = -1;
        else tryLockTarget = lastLoadedVar;
    }

    /**
     * Same for tryLock, where any type under java/util/concurrent/locks/ on the stack counts as
     * the lock.
     */
    private void setTryLockState() {
        tryLockVar = -1;
        FrameStack sse = stackTracker.getLast();
        String nm = null;
        if (sse != null)
            nm = sse.getTypeName();
        if (nm != null && nm.startsWith("Ljava/util/concurrent/locks/")) tryLockTarget = -1;
        else tryLockTarget = lastLoadedVar;
    }

    /**
     * True once a class was visited and at least one method was seen.
     */
    protected boolean hasContent() {
        boolean content = false;
        if (classContent != null && klassObject != null && classContent.getMethods() != null) {
            content = true;
        }
        return content;
    }

    protected boolean isClassLoader() {
        return classLoaderFlag;
    }

    /**
     * Finds methods whose field accesses can be copied into their callers and returns their
     * name-plus-descriptor keys, or null when there are none. Calls come from each MO's recorded
     * call sites, grouped by the offset of the segment current at the call; CBPT callees here or
     * in the Repository's global map are paired with their caller, and each pair's block 0 is
     * copied into the caller at that offset.
     */
    private Set<String> collectPropagatableMethods() {
        HashSet<String> set = null;
        ArrayList<MethodPair> list = new ArrayList<>();
        HashMap<Integer, MO> map = klassObject.getKlassMethods().getMap();
        Set<Integer> keys = map.keySet();
        StringBuilder builder = new StringBuilder();
        HashSet<MO> notPropagated = new HashSet<>();
        // First, every monitored method called from this class is marked transit TRUE; the walk
        // holds the set's lock throughout.
        if (!monitoredMethods.isEmpty()) {
            synchronized (monitoredMethods) {
                for (Integer key : keys) {
                    MO mo = map.get(key);
                    if (mo.hasCalledMethods()) {
                        for (Integer hash : mo.getCalledMethodHashes()) {
                            for (MO monitored : monitoredMethods) {
                                if (monitored.getFullyQualifiedHash() == hash.intValue()) {
                                    monitored.setTransit(Boolean.TRUE);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (Integer key : keys) {
            MO mo = map.get(key);
            if (mo == null) {
                continue;
            }
            if (mo.hasCalledMethods()) {
                for (Integer callOffset : mo.getCalledMethodsOffsets()) {
                    Set<IntBool> called = mo.getCalledMethods(callOffset);
                    if (called == null) {
                        continue;
                    }
                    for (IntBool call : called) {
                        int hash = call.getInt();
                        boolean propagated = call.getBool();
                        // Callee in this class: self-calls and callees that are not CBPT are
                        // skipped. A static callee is paired, with transit FALSE, when it has no
                        // reference parameters or its accesses are not derived from them.
                        if (keys.contains(hash)) {
                            MO callee = map.get(hash);
                            if (mo.equals(callee) || callee.getMoPropInfo() != PropEnum.CBPT) {
                                continue;
                            }
                            if (callee.getIsStatic()) {
                                if (!callee.hasReferenceParameters()) {
                                    list.add(new MethodPair(mo, callOffset.intValue(), callee));
                                    callee.setTransit(Boolean.FALSE);
                                    continue;
                                }
                                if (!callee.isAMsParameterDerived()) {
                                    list.add(new MethodPair(mo, callOffset.intValue(), callee));
                                    callee.setTransit(Boolean.FALSE);
                                }
                                continue;
                            }
                            // For an instance callee the call's flag decides: true pairs it and
                            // marks the call propagated, keeping a transit already TRUE; false
                            // puts the callee in notPropagated and sets transit TRUE, which keeps
                            // its key out of the returned set.
                            if (propagated) {
                                list.add(new MethodPair(mo, callOffset.intValue(), callee));
                                mo.setCalledMoPropagated(callee);
                                if (callee.getTransit() != Boolean.TRUE) {
                                    callee.setTransit(Boolean.FALSE);
                                }
                                continue;
                            }
                            notPropagated.add(callee);
                            mo.setCalledMoNotPropagated(callee);
                            callee.setTransit(Boolean.TRUE);
                            continue;
                        }
                        // Callee known only to the global method map: only a static CBPT callee is
                        // paired, under the same parameter rules.
                        MO callee = Repository.gMM().gM(hash);
                        if (callee != null) {
                            if (callee.getMoPropInfo() == PropEnum.CBPT && callee.getIsStatic()) {
                                if (!callee.hasReferenceParameters()) {
                                    list.add(new MethodPair(mo, callOffset.intValue(), callee));
                                    callee.setTransit(Boolean.FALSE);
                                    continue;
                                }
                                if (!callee.isAMsParameterDerived()) {
                                    list.add(new MethodPair(mo, callOffset.intValue(), callee));
                                    callee.setTransit(Boolean.FALSE);
                                }
                            }
                            continue;
                        }
                        // Unknown callee: its owner, recorded at visitEnd, gets a question posted
                        // to the Repository unless it lies under the java/ package tree.
                        String owner = calleeOwners.getOwner(hash);
                        if (owner != null && !owner.startsWith("Ljava/")) {
                            Repository.postQuestion2(owner, hash, mo, callOffset);
                        }
                    }
                }
                continue;
            }
            // Methods that make no calls and are CBPT go straight into the set: static ones under
            // the parameter rules, instance ones when their block 0 has accesses.
            if (mo.getMoPropInfo() == PropEnum.CBPT) {
                if (mo.getIsStatic()) {
                    if (!mo.hasReferenceParameters()) {
                        if (set == null) {
                            set = new HashSet<>();
                        }
                        builder.delete(0, builder.length());
                        builder.append(mo.getMethodName()).append(mo.getMethodSignature());
                        set.add(builder.toString());
                        continue;
                    }
                    if (!mo.isAMsParameterDerived()) {
                        if (set == null) {
                            set = new HashSet<>();
                        }
                        builder.delete(0, builder.length());
                        builder.append(mo.getMethodName()).append(mo.getMethodSignature());
                        set.add(builder.toString());
                    }
                    continue;
                }
                MemberMap block = mo.getAccessing().get(0);
                if (block != null && block.hasAccesses()) {
                    if (set == null) {
                        set = new HashSet<>();
                    }
                    builder.delete(0, builder.length());
                    builder.append(mo.getMethodName()).append(mo.getMethodSignature());
                    set.add(builder.toString());
                }
            }
        }
        // Each pair copies the callee's block 0 into the caller at the call's segment offset; the
        // callee's key is returned unless some call left it in notPropagated.
        for (MethodPair site : list) {
            MemberMap block = site.callee.getAccessing().get(0);
            if (block == null) {
                continue;
            }
            site.caller.addAccessingPropagatedBlock(site.offset, block, site.callee);
            if (!notPropagated.contains(site.callee)) {
                builder.delete(0, builder.length());
                builder.append(site.callee.getMethodName()).append(site.callee.getMethodSignature());
                if (set == null) {
                    set = new HashSet<>();
                }
                set.add(builder.toString());
            }
        }
        return set;
    }

    /**
     * Returns null for one excluded class name, for InputStream or OutputStream subclasses whose
     * methods are all CBPT when iopts contains 1, and when lock/unlock methods are found while
     * skipFlag is false, in which case it marks the visitor skipped so a later call builds the
     * registry. Otherwise every method that still has segments is passed to the registry with its
     * offsets, reflective field ranges, details and flags.
     */
    protected InstrumentRegistry buildResult() {
        InstrumentRegistry info = null;
        try {
            if (classContent == null) {
                return info;
            }
            String superName = classContent.getSuper();
            if (classContent.getName().equals("org/jboss/modules/Main")) {
                return null;
            }
            info = new InstrumentRegistry(classContent.getName(), superName, classVersion);
            ClassesContent.ClassContent.Methods methods = classContent.getMethods();
            if (methods == null) {
                return info;
            }
            if (!instrumentOptions.isEmpty() && instrumentOptions.contains("1")
                    && (superName.equals("java/io/InputStream") || superName.equals("java/io/OutputStream")) && !hasNonPropagatableMethods()) {
                return null;
            }
            // registerLockUnlockMethods runs only when skipFlag is false, because || stops at a
            // true skipFlag.
            if (skipFlag || !registerLockUnlockMethods()) {
                Set<String> set = null;
                if (!skipDependencies) {
                    set = collectPropagatableMethods();
                }
                ArrayList<String> writeList = null;
                ArrayList<String> readList = null;
                // Volatile candidates come back tagged 0 or 1 and are split into readList and
                // writeList accordingly.
                if (hasVolatileFields) {
                    ArrayList<StringAndInt> candidates = new ArrayList<>();
                    klassObject.check_cE_INIT_NeedBeInstrumented(candidates);
                    for (StringAndInt entry : candidates) {
                        if (entry.getInt() == 0) {
                            if (readList == null) {
                                readList = new ArrayList<>();
                            }
                            readList.add(entry.getStr());
                        }
                    }
                    for (StringAndInt entry : candidates) {
                        if (entry.getInt() == 1) {
                            if (writeList == null) {
                                writeList = new ArrayList<>();
                            }
                            writeList.add(entry.getStr());
                        }
                    }
                }
                StringBuilder builder = new StringBuilder();
                List methodList = methods.getMethod();
                int size = methodList.size();
                for (int i = 0; i < size; i++) {
                    boolean allFinal = true;
                    ClassesContent.ClassContent.Methods.Method method = (ClassesContent.ClassContent.Methods.Method) methodList.get(i);
                    builder.delete(0, builder.length());
                    builder.append(method.getName()).append(method.getSign());
                    String key = builder.toString();
                    // syncAccessingSegments runs only when some method is propagatable, and may
                    // give a method without segments one for the accesses its MO received from
                    // callees.
                    if (set != null) {
                        allFinal = syncAccessingSegments(method);
                    }
                    List segs = method.getAccSegments().getSeg();
                    int segCount = segs.size();
                    if (segCount > 0) {
                        info.ensureMethod(key);
                        for (int k = 0; k < segCount; k++) {
                            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg seg = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) segs.get(k);
                            int offset = seg.getOffset();
                            String type = seg.getType();
                            int sign = 1;
                            // await1 segments are passed with a negated offset, so 24 becomes -24.
                            if (type != null && type.equals("await1")) {
                                sign = -1;
                            }
                            info.setLastIndex(key, offset * sign);
                            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fields = seg.getFields();
                            if (fields != null) {
                                for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field field : fields.getField()) {
                                    if (!field.isFinal()) {
                                        allFinal = false;
                                    }
                                    int r = field.getR();
                                    // Reflective accesses carry r and a field type of the form
                                    // r_N; substring(2) gives N, so r_3 gives 3. A positive r is
                                    // added as a range and a negative one as a pair with -r.
                                    if (r != 0) {
                                        int fieldIndex = Integer.valueOf(field.getFieldType().substring(2));
                                        if (r > 0) {
                                            info.addRange(key, r, fieldIndex);
                                            continue;
                                        }
                                        info.addPair(key, -1 * r, fieldIndex);
                                    }
                                }
                            }
                        }
                        // Details, volatile parameters, semaphore and propagation marks, parameter
                        // slots and the all-final mark all hang off the same name-plus-descriptor
                        // key.
                        info.setDetails(key, syncBlockDetails.getDetails(key));
                        if (hasVolatileFields) {
                            info.setParams(key, klassObject.getVolatileInstruInfo(method.getName(), method.getSign()));
                        }
                        if (semaphoreMethods.contains(key)) {
                            info.markEntered(key);
                        }
                        if (propagationCandidates.contains(key)) {
                            info.markExited(key);
                        }
                        if (methodParamSlots.containsKey(key)) {
                            info.setIndices(key, methodParamSlots.get(key));
                        }
                        if (allFinal) {
                            info.markAllFinal(key);
                        }
                    }
                }
                // Each propagatable method key is passed to removeIfEmpty after all methods have
                // been added.
                if (set != null) {
                    for (String key : set) {
                        info.removeIfEmpty(key);
                    }
                }
                return info;
            }
            markSkipped();
            return null;
        } catch (Exception e) {
            String s1 = " " + info.getOwner() + " , super=" + info.getSuperName();
            RaceLogger.logToCurrentWriter('E', visitorClassName, "pind", e.toString() + s1);
            return info;
        }
    }

    /**
     * True as soon as one method of the class is not CBPT.
     */
    private boolean hasNonPropagatableMethods() {
        boolean found = false;
        HashMap<Integer, MO> map = klassObject.getKlassMethods().getMap();
        for (Integer key : map.keySet()) {
            if (map.get(key).getMoPropInfo() != PropEnum.CBPT) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the byte distance visitLabel subtracts from codeOffset to reach the segment before
     * an await call: 6 for await()V and for unmatched names, 11 for other await descriptors, 10
     * for awaitNanos and 14 for awaitUntil.
     */
    private int awaitCallLength(String name, String desc) {
        int kind;
        if (name.equals("await")) {
            if (desc.equals("()V")) {
                kind = 6;
            } else {
                kind = 11;
            }
        } else if (name.equals("awaitNanos")) {
            kind = 10;
        } else if (name.equals("awaitUntil")) {
            kind = 14;
        } else {
            kind = 6;
        }
        return kind;
    }

    /**
     * Distance for Semaphore acquire, acquireUninterruptibly and release: 4 without arguments, 5
     * with an int, and 0 for any other descriptor.
     */
    int semaphoreCallLength(String desc) {
        int n = 0;
        if (desc.equals("()V")) {
            n = 4;
        } else if (desc.equals("(I)V")) {
            n = 5;
        }
        return n;
    }

    /**
     * Distance for wait; any descriptor but ()V, (J)V and (JI)V gives 0, which leaves waitPending
     * unset, so only these three start a wait segment, whatever the owner.
     */
    int waitCallLength(String desc) {
        int n = 0;
        if (desc.equals("()V")) {
            n = 4;
        } else if (desc.equals("(J)V")) {
            n = 7;
        } else if (desc.equals("(JI)V")) {
            n = 9;
        }
        return n;
    }

    /**
     * Distance for join; other descriptors would give 0, but visitMethodInsn only calls it for
     * these three.
     */
    int joinCallLength(String desc) {
        int n = 0;
        if (desc.equals("()V")) {
            n = 4;
        } else if (desc.equals("(J)V")) {
            n = 7;
        } else if (desc.equals("(JI)V")) {
            n = 10;
        }
        return n;
    }

    KlassObject getKlassObject() {
        return klassObject;
    }

    /**
     * Turns every segment, including empty ones, into a MemberMap on currentMo. Returns whether
     * any field access was found.
     */
    private boolean buildAccessSegments() {
        boolean found = false;
        List segs = currentMethod.getAccSegments().getSeg();
        int size = segs.size();
        for (int i = 0; i < size; i++) {
            // One MemberMap per segment, flagged with the segment's offset, which is negative when
            // the segment was closed; a segment without fields still adds an empty block.
            MemberMap block = new MemberMap();
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg seg = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg) segs.get(i);
            block.setFlags(seg.getOffset());
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fields = seg.getFields();
            if (null != fields) {
                for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field field : fields.getField()) {
                    AccessingMember access = new AccessingMember();
                    String name = field.getName();
                    access.setName(name);
                    String accType = field.getAccType();
                    if (accType.equals("r")) {
                        access.setAccess(FRWA.READ);
                    } else if (accType.equals("w")) {
                        access.setAccess(FRWA.WRITE);
                        access.setWriteValue(field.getWriteValue());
                    } else if (accType.equals("rw")) {
                        access.setAccess(FRWA.READWRITE);
                    }
                    access.setStatic(field.isIsStatic());
                    access.setQuestion(field.isQuestion());
                    // Fields read right before a conditional jump are marked synchronized.
                    if (volatileNames.contains(access.getDisplayName())) {
                        access.setSynchronized(true);
                    }
                    // Names may end in :slot for accesses through a parameter; the simple name
                    // lies between the last slash and the colon, so a/B/f:2 gives f, and the
                    // stored name is cut at the colon.
                    int slash = name.lastIndexOf('/');
                    int colon = name.lastIndexOf(':');
                    String fieldName;
                    if (colon != -1) {
                        access.truncateName(colon);
                        fieldName = name.substring(slash + 1, colon);
                    } else {
                        fieldName = name.substring(slash + 1);
                    }
                    // Own-class fields take final and volatile from klassObject by simple name;
                    // final is also written back to the model field, which buildResult later
                    // checks for the all-final mark.
                    ValueMember member = klassObject.getKlassFields().getMembers().get(fieldName);
                    if (member != null) {
                        access.setFinal(member.isFinal());
                        access.setVolatile(member.isVolatile());
                        field.setFinal(member.isFinal());
                    } else {
                        access.setVolatile(field.isVolatile());
                        access.setFinal(field.isFinal());
                    }
                    access.setResolved(field.getResolved());
                    String fieldType = field.getFieldType();
                    // A field type starting with r is a reflective r_N entry; its static flag and
                    // signature come from the Repository's KlassObject for the owner, and names
                    // containing null are left as they are.
                    if (fieldType.startsWith("r")) {
                        String path = access.getDisplayName();
                        if (!path.contains("null")) {
                            int lastSlash = path.lastIndexOf("/");
                            String ownerName = path.substring(0, lastSlash);
                            String simpleName = path.substring(lastSlash + 1);
                            KlassObject ownerKlass = Repository.getKlassObject("L" + ownerName + ";");
                            if (ownerKlass != null) {
                                FieldMap klassFields = ownerKlass.getKlassFields();
                                if (klassFields != null) {
                                    ValueMember ownerMember = klassFields.getMembers().get(simpleName);
                                    if (ownerMember != null) {
                                        access.setStatic(ownerMember.isStatic());
                                        ValueTypeEnum vte = ownerMember.getValueType();
                                        if (vte == ValueTypeEnum.REF) {
                                            access.setSignature(ownerMember.getSignature());
                                        } else {
                                            switch (vte) {
                                                case BOOLEAN:
                                                    access.setSignature("Z");
                                                    break;
                                                case CHAR:
                                                    access.setSignature("C");
                                                    break;
                                                case BYTE:
                                                    access.setSignature("B");
                                                    break;
                                                case SHORT:
                                                    access.setSignature("S");
                                                    break;
                                                case INT:
                                                    access.setSignature("I");
                                                    break;
                                                case FLOAT:
                                                    access.setSignature("F");
                                                    break;
                                                case LONG:
                                                    access.setSignature("J");
                                                    break;
                                                case DOUBLE:
                                                    access.setSignature("D");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        RaceLogger.logToCurrentWriter('E', visitorClassName, "as2MO", klassObject.getClassName() + ": m.  object not found");
                                    }
                                }
                            }
                        }
                    } else {
                        access.setSignature(fieldType);
                    }
                    // Reflective accesses with a nonzero r are renamed to the method's qualified
                    // hash string plus _r_ and r, so r = 2 gives <hash>_r_2 and names differ
                    // between methods.
                    int r = field.getR();
                    access.setAccessFlags(r);
                    if (r != 0) {
                        StringBuilder builder = new StringBuilder(currentMo.getFullyQualifiedHashString());
                        builder.append("_r_");
                        builder.append(String.valueOf(r));
                        access.setName(builder.toString());
                    }
                    found = true;
                    block.addMember(access);
                }
            }
            currentMo.addAccessingBlock(block);
        }
        return found;
    }

    /**
     * Uses the nearest ALOAD before index, whose entry holds {slot, offset, aloadCount}; without
     * one it returns false. The block at that ALOAD's offset picks the tag: no block gives a
     * segment negated by -1 and returns false, a MONITORENTER block only updates details, and a
     * block after a wait or monitor exit is multiplied by -100. Example: MONITOREXIT as
     * instruction 20 after ALOAD as instruction 19 at offset 30 with no block gives -30. Only a
     * close with atReturn false sets monitorExitClosed.
     */
    private boolean closeLockRegion(boolean atReturn, int index) {
        int i = index;
        int[] pos;
        // walk back to the last recorded ALOAD before the given instruction; none means no region
        for (pos = null; pos == null && i > 0; pos = aloadPositions.get(i)) {
            i--;
        }
        if (pos == null) {
            return false;
        }
        MemberBinding record = blockTracker.findByOffset(pos[1]);
        if (record == null) {
            addMonitorSegment(pos[1], -1, pos[0], pos[2]);
            return false;
        }
        BType type = record.getThreadState().getState();
        if (type == BType.MONITORENTER) {
            recordBlockAtOffset(pos[1]);
        } else if (type != BType.AFTERWAIT && type != BType.AFTERMONITOREXIT) {
            addMonitorSegment(pos[1], -1, pos[0], pos[2]);
        } else {
            markMonitorExitedSegment(pos[1], -100, pos[0], pos[2]);
        }
        if (!atReturn) {
            monitorExitClosed = true;
        }
        return true;
    }

    /**
     * Gives the method a segment at an offset of its MO's access blocks, which may hold accesses
     * carried from its callees. Returns false when any of those accesses is not final.
     */
    private boolean syncAccessingSegments(ClassesContent.ClassContent.Methods.Method method) {
        boolean allFinal = true;
        ClassesContent.ClassContent.Methods.Method.AccSegments segs = method.getAccSegments();
        if (segs == null) {
            segs = factory.createClassesContentClassContentMethodsMethodAccSegments();
            method.setAccSegments(segs);
        }
        HashMap<Integer, MO> map = klassObject.getKlassMethods().getMap();
        for (Integer key : map.keySet()) {
            MO mo = map.get(key);
            String methodName = mo.getMethodName();
            if (methodName == null
                    || (!methodName.equals(method.getName()) || !mo.getMethodSignature().equals(method.getSign()))) {
                continue;
            }
            for (Integer offset : mo.getAccessingSegmentsSet()) {
                for (AccessingMember am : mo.getAccessing().get(offset).getMembers().values()) {
                    allFinal &= am.isFinalFlag();
                }
                List seg = segs.getSeg();
                boolean found = false;
                for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg s : (List<ClassesContent.ClassContent.Methods.Method.AccSegments.Seg>) seg) {
                    if (s.getOffset() == offset.intValue()) {
                        found = true;
                        break;
                    }
                }
                // A segment is added only when the method has no segments at all and its MO has no
                // lock/unlock flag, so at most one offset is added per method.
                if (!found && mo.getLocksUnlocks() == null && seg.isEmpty()) {
                    ClassesContent.ClassContent.Methods.Method.AccSegments.Seg added = factory.createClassesContentClassContentMethodsMethodAccSegmentsSeg();
                    added.setOffset(offset);
                    seg.add(added);
                }
            }
        }
        return allFinal;
    }

    private boolean isParamOfType(String sign, String type) {
        boolean found = false;
        if (sign.length() > 5) {
            String[] params = sign.substring(1, sign.indexOf(")")).split(";");
            for (String p : params) {
                if (p.contains(type)) {
                    return true;
                }
            }
            return found;
        }
        return found;
    }

    /**
     * Registers with the Repository every callee, in this class or in the global method map, whose
     * MO carries a lock/unlock flag; returns true when at least one was registered, which makes
     * buildResult skip the class on that call.
     */
    private boolean registerLockUnlockMethods() {
        boolean found = false;
        try {
            HashMap<Integer, MO> map = klassObject.getKlassMethods().getMap();
            for (Integer key : map.keySet()) {
                MO mo = map.get(key);
                if (mo == null || !mo.hasCalledMethods()) {
                    continue;
                }
                for (Integer callOffset : mo.getCalledMethodsOffsets()) {
                    Set<IntBool> called = mo.getCalledMethods(callOffset);
                    if (called == null) {
                        continue;
                    }
                    for (IntBool call : called) {
                        int hash = call.getInt();
                        MO local = map.get(hash);
                        if (local != null) {
                            Boolean locksUnlocks = local.getLocksUnlocks();
                            if (null == locksUnlocks) {
                                continue;
                            }
                            Repository.addLUMethod(hash, local.getMethodName(), local.getMethodSignature(),
                                    local.getOwnerKlass().getClassName(), locksUnlocks);
                            found = true;
                            continue;
                        }
                        MO known = Repository.gMM().gM(hash);
                        if (known != null) {
                            Boolean locksUnlocks = known.getLocksUnlocks();
                            if (null == locksUnlocks) {
                                continue;
                            }
                            Repository.addLUMethod(hash, known.getMethodName(), known.getMethodSignature(),
                                    known.getOwnerKlass().getClassName(), locksUnlocks);
                            found = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            RaceLogger.logToCurrentWriter('E', visitorClassName, "testLUP", klassObject.getClassName() + " " + e.toString());
        }
        return found;
    }

    /**
     * Removes every segment of the current method; the AccSegments node itself stays.
     */
    private void clearSegments() {
        ClassesContent.ClassContent.Methods.Method.AccSegments segs = currentMethod.getAccSegments();
        if (segs.getSeg() != null) {
            segs.getSeg().clear();
        }
    }

    /**
     * Returns the first try-catch entry whose handler is this label, or null.
     */
    private ExceptionRecord findTryCatch(Label label) {
        ExceptionRecord found = null;
        for (ExceptionRecord rec : tryCatchRecords) {
            if (rec.getHandler().equals(label)) {
                found = rec;
                break;
            }
        }
        return found;
    }

    /**
     * Returns false only when owner was constructed in this method and the slot it was stored in
     * is currently on frameStack, meaning the access goes through an object made here.
     */
    private boolean isNotCreatedHere(String owner) {
        boolean first = true;
        if (!frameStack.isEmpty()) {
            Integer var = newObjectTracker.getVar(owner);
            if (var != null && frameStack.contains(var)) {
                first = false;
            }
        }
        return first;
    }

    /**
     * Per-method walker created by visitMethod; each handler forwards the event to the wrapped
     * visitor and updates the outer Visitor's fields, which are shared, so only one
     * InstructionVisitor may be active per Visitor at a time.
     */
    class InstructionVisitor extends MethodVisitor {
        public InstructionVisitor(final int api, MethodVisitor mv) {
            super(api, mv);
        }

        /**
         * NEW, ANEWARRAY, CHECKCAST and INSTANCEOF all take three bytes. The type string is
         * logged, which lets visitMethodInsn find the cast type when a CHECKCAST precedes a lock
         * call.
         */
        @Override
        public void visitTypeInsn(int opcode, String s) {
            clearFieldPath();
            instructionCount++;
            opcodeLog.add(instructionCount, opcode, s);
            reflectionTracker.advance(codeOffset);
            // Allocated types are kept once each, and the Allocs node is attached to the method
            // only when a name is added; visitEnd scans them for names ending in ClassLoader.
            if (opcode == NEW || opcode == NEWARRAY || opcode == ANEWARRAY) {
                ClassesContent.ClassContent.Methods.Method.Allocs allocs = currentMethod.getAllocs();
                if (null == allocs) {
                    allocs = factory.createClassesContentClassContentMethodsMethodAllocs();
                }
                List lst = allocs.getNew();
                if (false == lst.contains(s)) {              // do not allow duplicates
                    lst.add(s);
                    currentMethod.setAllocs(allocs);
                }
                if (s.equals(classContent.getName())) {
                    allocatesOwnClass = true;
                }
            }
            codeOffset += 3;
            super.visitTypeInsn(opcode, s);
        }

        /**
         * Forwards first, then classifies the access: field instructions on this class in the
         * static initializer only feed initial volatile values, and other accesses are recorded in
         * the current segment and copied into every active block. Every path adds three bytes.
         */
        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            super.visitFieldInsn(opcode, owner, name, desc);
            instructionCount++;
            try {
                ValueMember member = klassObject.getKlassFields().getMembers().get(name);
                boolean isVolatile = false;
                if (member != null) isVolatile = member.isVolatile();
                String mName = currentMethod.getName();
                // Field instructions on this class inside the static initializer are never
                // recorded as accesses; a PUTSTATIC to a volatile field only saves its initial
                // value.
                if (mName.startsWith("<cl") && owner.equals(classContent.getName())) {   // static class initializer
                    if (isVolatile && opcode == PUTSTATIC) {   // set initial value of volatiles
                        // A one-byte constant at codeOffset - 1 is the stored value. Otherwise,
                        // when the latest stack entry lies three bytes back, a Boolean-typed entry
                        // gives its simple name and a missing top falls back to the last LDC
                        // value; with no such entry, an LDC value exactly five bytes back is used.
                        if (codeOffset == lastConst.getOffset() + 1) {
                            Repository.saveInitialVolatileValue(owner + "/" + name, lastConst.getInitialValue());
                        } else {
                            FrameStack sse = stackTracker.getLast();
                            if (sse != null) {
                                int idx = sse.getOffset();
                                if (codeOffset == idx + 3) {
                                    MemberRef info = sse.top();
                                    if (info != null) {
                                        if (info.getOwner() != null) {
                                            String nm1 = info.getDescriptor();
                                            if ((nm1 == null || !nm1.equals("Z") && !nm1.equals("I") && !nm1.equals("S")
                                                    && !nm1.equals("B") && !nm1.equals("C"))
                                                    && nm1.contains("java/lang/Boolean")) {
                                                Repository.saveInitialVolatileValue(owner + "/" + name, info.getSimpleName());
                                            }
                                        }
                                    } else if (nameIndex.getIndex() > -1) {
                                        Repository.saveInitialVolatileValue(owner + "/" + name, nameIndex.getName());
                                    }
                                } else if (nameIndex.getIndex() + 5 == codeOffset) {
                                    Repository.saveInitialVolatileValue(owner + "/" + name, nameIndex.getName());
                                }
                            }
                        }
                    }
                    codeOffset += 3;
                    return;
                }

                boolean isExternalField = isExternalField(owner, name, desc);
                // Constructor accesses to fields of classes under org/apache/commons/collections
                // are not recorded.
                if (mName.startsWith("<i") && owner.startsWith("org/apache/commons/collections")) {
                    codeOffset += 3;
                    return;
                }
                // isMine starts true for fields of this class; it turns false when the method has
                // a parameter of this class's type, or when an instance method that allocates this
                // class accesses a field through a receiver other than slot 0.
                boolean isMine = classContent.getName().equals(owner);
                boolean ownerIsThisClass = isMine;
                if (isMine) {
                    String sign = currentMethod.getSign();
                    if (isParamOfType(sign, owner)) {
                        isMine = false;
                    }
                    if (isMine && allocatesOwnClass && !currentMo.getIsStatic() && !frameStack.isEmpty()
                            && frameStack.peek().intValue() != 0) {
                        isMine = false;
                    }
                }

                boolean clearBuffer = false;
                boolean isStatic = false;
                boolean isRead = false;
                switch (opcode) {
                    case GETSTATIC:
                        isRead = true;
                        isStatic = true;
                        break;
                    case PUTSTATIC:
                        isStatic = true;
                        break;
                    case GETFIELD:
                        isRead = true;
                        // Consecutive GETFIELDs build a dotted path in fieldPath, which this
                        // method does not clear on entry. A primitive-typed read ends the chain,
                        // so the buffer is cleared after it is used.
                        if (fieldPath.length() > 0) fieldPath.append(".");
                        fieldPath.append(name);
                        if (!desc.startsWith("L") && !desc.startsWith("[L")) {
                            clearBuffer = true;
                        }
                        break;
                    default:
                        break;
                }

                StringBuilder sb = new StringBuilder(owner);
                sb.append("/").append(name);
                String field = sb.toString();
                opcodeLog.add(instructionCount, opcode, desc + "=" + field);

                // Foreign accesses: when objects were constructed in this method, accesses through
                // one of them are dropped; otherwise a receiver in a parameter slot is appended,
                // so ALOAD 2 in an instance method with two parameters gives a/B/f:2. Static
                // methods accept slots below argCount, instance methods slots 1 to argCount.
                if (!isMine) {
                    if (!newObjectTracker.isEmpty()) {
                        if (!isNotCreatedHere(owner)) {
                            codeOffset += 3;
                            return;
                        }
                    } else if (!frameStack.isEmpty()) {
                        Integer idx = frameStack.peek();
                        if (currentMo.getIsStatic()) {
                            if (idx.intValue() < argCount) {
                                sb.append(":");
                                sb.append(String.valueOf(idx));
                            }
                        } else if (idx.intValue() > 0 && idx.intValue() <= argCount) {
                            sb.append(":");                        // Object instance ref not counted as a param
                            sb.append(String.valueOf(idx));
                        }
                    }
                }
                // One frameStack entry is popped for every field instruction and a second for
                // PUTFIELD, which also consumes the stored value.
                if (!frameStack.isEmpty()) {
                    frameStack.pop();
                    if (opcode == PUTFIELD && !frameStack.isEmpty())
                        frameStack.pop();
                }

                String accType;
                if (isRead) {
                    accType = "r";
                    DescriptorInfo accessor = null;
                    // An access$ accessor call exactly three bytes back is attached to the read;
                    // otherwise the stored accessor is dropped. fieldReadDistance starts at 0 and
                    // grows with each later instruction.
                    int tn = descriptorInfo.getAccess();
                    if (tn > -1 && codeOffset - tn == 3) {
                        accessor = descriptorInfo;
                    } else {
                        descriptorInfo.reset();
                    }
                    stackTracker.addFieldRead(field, desc, isStatic, codeOffset, accessor, instructionCount);
                    fieldReadDistance = 0;
                } else {
                    accType = "w";
                }
                // Only fields passing isExternalField are recorded in segments.
                if (isExternalField) {
                    String ms = sb.toString();
                    ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field xField = null;
                    ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fields = currentSeg.getFields();
                    if (null == fields) {
                        fields = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFields();
                        currentSeg.setFields(fields);
                    }
                    List fa = fields.getField();
                    boolean fnd = false;
                    String rs = null;
                    Iterator it = fa.iterator();
                    while (it.hasNext()) {
                        xField = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field) it.next();
                        // Accesses are merged per segment by full name, including any :slot
                        // suffix.
                        if (ms.equals(xField.getName())) {                       // field found
                            fnd = true;
                            rs = xField.getResolved();
                            break;
                        }
                    }
                    if (!fnd) {
                        xField = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFieldsField();
                        xField.setName(ms);
                        xField.setIsStatic(isStatic);
                        xField.setFieldType(desc);
                    }
                    // constPushed means a one-byte constant was the previous instruction, so a
                    // write stores that constant.
                    boolean constPushed = false;
                    if (codeOffset == lastConst.getOffset() + 1)
                        constPushed = true;
                    // A new kind of access turns the entry into rw and forgets the constant; a
                    // repeated write keeps the write value only when it equals the constant now
                    // stored, and in a constructor also saves it as the volatile's initial value;
                    // a repeated read forgets the constant. A first access stores its kind and,
                    // after a constant, its write value.
                    String oldAccType = xField.getAccType();
                    if (oldAccType != null) {
                        if (false == oldAccType.contains(accType)) {
                            xField.setAccType("rw");
                            lastConst.reset();
                        } else if (accType.equals("w")) {
                            if (constPushed) {
                                if (xField.getWriteValue() != lastConst.getWriteValue()) {
                                    lastConst.reset();
                                } else {
                                    xField.setWriteValue(lastConst.getWriteValue());
                                    if (mName.startsWith("<i") && isVolatile)
                                        Repository.saveInitialVolatileValue(ms, lastConst.getInitialValue());
                                }
                            }
                        } else {
                            lastConst.reset();
                        }
                    } else {
                        xField.setAccType(accType);
                        if (constPushed) {
                            xField.setWriteValue(lastConst.getWriteValue());
                            if (mName.startsWith("<i") && isVolatile && accType.equals("w"))
                                Repository.saveInitialVolatileValue(ms, lastConst.getInitialValue());
                        }
                    }
                    // A PUTFIELD sets the bare field name as the resolved name only if none was
                    // set. A GETFIELD takes the dotted chain built in fieldPath.
                    if (opcode != GETFIELD) {
                        if (opcode == PUTFIELD && rs == null) {
                            xField.setResolved(name);
                        }
                    } else {
                        xField.setResolved(fieldPath.toString());
                    }
                    if (!fnd)
                        fa.add(xField);

                    if (clearBuffer)
                        fieldPath.delete(0, fieldPath.length());

                    // Fields of other classes get volatile and final flags from the answers cache,
                    // then from the Repository; an unanswered lookup posts a question for
                    // currentMo and marks the entry as a question.
                    if (!ownerIsThisClass) {
                        String ownerDesc = "L" + owner + ";";
                        String answerKey = ownerDesc + name;
                        LockFlags ek = answers.get(answerKey);
                        if (ek != null) {
                            if (ek.isAnswered()) {
                                xField.setVolatile(ek.isVolatile());
                                xField.setFinal(ek.isFinal());
                                if (ek.isVolatile()) accessesVolatile = true;
                            } else
                                xField.setQuestion(true);
                        } else {
                            boolean[] vKa = new boolean[2];
                            if (Repository.checkisFieldVolatileOrFinal(ownerDesc, name, vKa)) {
                                xField.setVolatile(vKa[0]);
                                xField.setFinal(vKa[1]);
                                answers.put(answerKey, true, vKa[0], vKa[1]);
                                if (vKa[0]) accessesVolatile = true;
                            } else {
                                answers.put(answerKey, false, false, false);
                                Repository.postQuestion(ownerDesc, name, currentMo);
                                xField.setQuestion(true);
                            }
                        }
                    }
                    // The entry is also copied by name into the segment of every active block, r =
                    // 0 meaning match by name.
                    addFieldToSegments(0, ms, xField);
                }
            } catch (Exception e) {
                RaceLogger.logToCurrentWriter('E', visitorClassName, "vfin", klassObject.getClassName() + " " + e.toString());
            }
            codeOffset += 3;
            if (fieldReadDistance != -1)
                fieldReadDistance += 3;
        }

        /**
         * Leaves out fields of java/lang classes whose type is a java class, and this$0, the field
         * holding an inner class's outer instance; every other field counts.
         */
        boolean isExternalField(String owner, String name, String desc) {
            if (owner.startsWith("java/lang/") && desc.startsWith("Ljava/")) {
                return false;
            }
            if (name.equals("this$0")) {
                return false;
            }
            return true;
        }

        /**
         * For every active block, adds a copy of source to the segment at the block's start unless
         * an entry already matches, by name when r is 0 and by r otherwise; a block with no
         * segment at its start offset, such as one already negated on close, is skipped.
         */
        private void addFieldToSegments(int r, String name, ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field source) {
            for (ThreadState threadState : blockTracker.getBlocks()) {
                if (threadState.isActive()) {
                    int start = threadState.getIndex();                         // start of BLOCK segment
                    ClassesContent.ClassContent.Methods.Method.AccSegments.Seg seg = findSegAtOffset(currentMethod, start);
                    if (seg == null) continue;
                    ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fs = seg.getFields();
                    if (null == fs) {
                        fs = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFields();
                        seg.setFields(fs);
                    }
                    List fld = fs.getField();
                    boolean fnd = false;
                    for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field aFld : (List<ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field>) fld) {
                        if (0 == r) {
                            if (!name.equals(aFld.getName()))
                                continue;
                            fnd = true;
                        } else {
                            if (r != aFld.getR())
                                continue;
                            fnd = true;
                        }
                        break;
                    }
                    if (!fnd) {
                        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field copy = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFieldsField();
                        copy.setName(name);
                        copy.setIsStatic(source.isIsStatic());
                        copy.setAccType(source.getAccType());
                        copy.setFieldType(source.getFieldType());
                        copy.setResolved(source.getResolved());
                        copy.setR(r);
                        copy.setQuestion(source.isQuestion());
                        copy.setVolatile(source.isVolatile());
                        copy.setFinal(source.isFinal());
                        copy.setWriteValue(source.getWriteValue());
                        fld.add(copy);
                    }
                }
            }
        }

        /**
         * Classifies the call by name, owner and descriptor; only one branch applies, so calls
         * that start threads, wait, lock, unlock, await or reflect are never added to
         * calledMethods. After the call, codeOffset moves past it, and a pending lock, unlock or
         * known lock-method call opens or closes a segment at the new offset.
         */
        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            instructionCount++;
            opcodeLog.add(instructionCount, opcode);
            clearFieldPath();
            if (!name.equals("booleanValue") || !owner.equals("java/lang/Boolean"))   // otherwise we'll lose boolean value
                fieldReadDistance = -1;

            int callOffset = codeOffset;
            Boolean calleeLocks = null;
            // Constructor calls only record the owner and offset, so a following ASTORE can bind
            // the new object to a slot.
            if (name.startsWith("<i")) {             // Instantiation
                newObjectTracker.record(owner, codeOffset);
            } else if (name.startsWith("<cl")) {

            } else if (name.equals("start") && desc.equals("()V")) {
                // Thread start counts for Thread itself, for any owner when this class extends
                // Thread, and for owners the Repository knows as threads; join uses the same rule.
                if (owner.equals("java/lang/Thread") || classContent.isT()
                        || Repository.checkIfClassIsThread("L" + owner + ";")) {
                    threadStartPending = true;
                    hasThreadCall = true;
                }
            } else if (name.equals("join") && (desc.equals("()V") || desc.equals("(J)V") || desc.equals("(JI)V"))) {
                if (owner.equals("java/lang/Thread") || classContent.isT()
                        || Repository.checkIfClassIsThread("L" + owner + ";")) {
                    joinPending = true;
                    hasThreadCall = true;
                    joinCallLength = joinCallLength(desc);
                }
            } else if (name.equals("wait")) {                                                    // Object.wait(...)
                // wait is matched by name alone, whatever the owner.
                waitCallLength = waitCallLength(desc);
                if (waitCallLength > 0) {
                    waitPending = true;
                    hasWait = true;
                }
            } else if (owner.equals("java/util/concurrent/Semaphore")) {
                // acquire, acquireUninterruptibly and release wait for the next label, while
                // tryAcquire starts the result-tracking state machine.
                if (name.equals("acquire") || name.equals("acquireUninterruptibly") || name.equals("release")) {
                    hasSemaphore = true;
                    semaphoreCallLength = semaphoreCallLength(desc);
                    semaphorePending = true;
                } else if (name.equals("tryAcquire")) {
                    concurrentLocks = ConcurrentLocksEnum.TRY_ACQUIRE;
                    setSemaphoreState();
                    hasSemaphore = true;
                }
            } else if ((name.equals("lock") || name.equals("lockInterruptibly")) && desc.equals("()V")) {
                // Every INVOKEVIRTUAL of lock()V or lockInterruptibly()V counts, whatever the
                // owner; an INVOKEINTERFACE one counts only on Lock or ReadWriteLock, and other
                // invoke kinds are not counted. lockCount is compared with unlockCount at
                // visitEnd.
                if (opcode == INVOKEINTERFACE) {
                    if (owner.equals("java/util/concurrent/locks/Lock") ||
                            owner.equals("java/util/concurrent/locks/ReadWriteLock")) {
                        concurrentLocks = ConcurrentLocksEnum.LOCK;
                        lockCount++;
                    }
                } else if (opcode == INVOKEVIRTUAL) {
                    if (owner.equals(classContent.getName()) && classContent.isL()) {
                        concurrentLocks = ConcurrentLocksEnum.LOCK;
                        lockCount++;
                    } else if (!owner.equals("java/util/concurrent/locks/ReentrantLock") &&
                            !owner.equals("java/util/concurrent/locks/ReentrantReadWriteLock")) {
                        concurrentLocks = ConcurrentLocksEnum.LOCK;
                        lockCount++;
                    } else {
                        concurrentLocks = ConcurrentLocksEnum.LOCK;
                        lockCount++;
                    }
                }
            } else if (name.equals("tryLock")) {
                // tryLock of any descriptor follows the same owner rules and starts the
                // result-tracking state machine instead of counting.
                if (opcode == INVOKEINTERFACE) {
                    if (owner.equals("java/util/concurrent/locks/Lock") ||
                            owner.equals("java/util/concurrent/locks/ReadWriteLock")) {
                        concurrentLocks = ConcurrentLocksEnum.TRYLOCK;
                        setTryLockState();
                    }
                } else if (opcode == INVOKEVIRTUAL) {
                    if (owner.equals(classContent.getName()) && classContent.isL()) {
                        concurrentLocks = ConcurrentLocksEnum.TRYLOCK;
                        setTryLockState();
                    } else if (!owner.equals("java/util/concurrent/locks/ReentrantLock") &&
                            !owner.equals("java/util/concurrent/locks/ReentrantReadWriteLock")) {
                        concurrentLocks = ConcurrentLocksEnum.TRYLOCK;
                        setTryLockState();
                    } else {
                        concurrentLocks = ConcurrentLocksEnum.TRYLOCK;
                        setTryLockState();
                    }
                }
            } else if (name.equals("unlock") && desc.equals("()V")) {
                // unlock()V follows the same owner rules and closes the current segment after the
                // call.
                if (opcode == INVOKEINTERFACE) {
                    if (owner.equals("java/util/concurrent/locks/Lock") ||
                            owner.equals("java/util/concurrent/locks/ReadWriteLock")) {
                        concurrentLocks = ConcurrentLocksEnum.UNLOCKED;
                        unlockCount++;
                    }
                } else if (opcode == INVOKEVIRTUAL) {
                    if (owner.equals(classContent.getName()) && classContent.isL()) {
                        concurrentLocks = ConcurrentLocksEnum.UNLOCKED;
                        unlockCount++;
                    } else if (!owner.equals("java/util/concurrent/locks/ReentrantLock") &&
                            !owner.equals("java/util/concurrent/locks/ReentrantReadWriteLock")) {
                        concurrentLocks = ConcurrentLocksEnum.UNLOCKED;
                        unlockCount++;
                    } else {
                        concurrentLocks = ConcurrentLocksEnum.UNLOCKED;
                        unlockCount++;
                    }
                }
            } else if (desc.equals("()Z")
                    && (name.equals("isHeldByCurrentThread") || name.equals("isWriteLockedByCurrentThread"))
                    && opcode == INVOKEVIRTUAL && (owner.equals(classContent.getName()) && classContent.isL()
                    || owner.equals("java/util/concurrent/locks/ReentrantLock")
                    || owner.equals("java/util/concurrent/locks/ReentrantReadWriteLock"))) {
                // A held-by-current-thread test makes the next idle label open a block of its own.
                heldPending = true;
            } else if (name.startsWith("await")) {
                // await calls count on Condition, on this class when it implements Condition, or
                // on owners the Repository knows as conditions; the next label tags the segment
                // before the call await1 and opens an await2 segment.
                if (opcode == INVOKEINTERFACE) {
                    if (owner.equals("java/util/concurrent/locks/Condition")) {
                        awaitPending = true;
                        waitCallLength = awaitCallLength(name, desc);
                    }
                } else if (opcode == INVOKEVIRTUAL) {
                    if (owner.equals(classContent.getName()) && classContent.isC()) {
                        awaitPending = true;
                        waitCallLength = awaitCallLength(name, desc);
                    } else if (Repository.checkIfClassIsCondition("L" + owner + ";")) {
                        awaitPending = true;
                        waitCallLength = awaitCallLength(name, desc);
                    }
                }
            } else if (name.equals("getClass") && desc.equals("()Ljava/lang/Class;") && owner.equals("java/lang/Object")) {
                // Object.getClass records a class reference for the slot last loaded, at the
                // offset after the call.
                reflectionTracker.recordClassRef(codeOffset + 3, lastLoadedVar);
            } else if (owner.equals("java/lang/reflect/Field")) {
                // A Field get or set call, with a field name tracked from an earlier string or
                // lookup, is recorded as an access. c is 0 when the field is known by name and
                // otherwise a variable reference number stored as r.
                boolean isGetter = FieldAccessTracker.isGetter(name);
                boolean isSetter = false;
                if (false == isGetter) {
                    isSetter = FieldAccessTracker.isSetter(name);
                }
                if ((isGetter || isSetter) && !reflectionTracker.isFieldNameIdle()) {
                    String fieldName = reflectionTracker.getFieldName();
                    if (fieldName != null) {
                        ReflectInfoElement element = reflectionTracker.getCurrent();
                        int c = reflectionTracker.getVarRef(element);
                        int fieldIndex = element.valueIndex;
                        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field xField = null;
                        ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fsX = currentSeg.getFields();
                        if (null == fsX) {
                            fsX = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFields();
                            currentSeg.setFields(fsX);
                        }
                        List fdf = fsX.getField();
                        boolean found = false;
                        String resolved = null;
                        if (0 == c) {                      // field tracked by name
                            Iterator it = fdf.iterator();
                            while (it.hasNext()) {
                                xField = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field) it.next();
                                if (fieldName.equals(xField.getName())) {
                                    found = true;
                                    resolved = xField.getResolved();
                                    break;
                                }
                            }
                        } else {                           // field tracked by variable reference
                            Iterator it = fdf.iterator();
                            while (it.hasNext()) {
                                xField = (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field) it.next();
                                if (c == xField.getR()) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            xField = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFieldsField();
                            xField.setName(fieldName);
                            xField.setIsStatic(false);
                            if (c != 0)
                                xField.setR(c);                // var value reference
                        }
                        // The field type r_N carries the value index, which buildResult reads back
                        // with substring(2).
                        xField.setFieldType("r_" + String.valueOf(fieldIndex));
                        String n = (true == isGetter) ? "r" : "w";
                        String xA = xField.getAccType();
                        if (xA != null) {
                            if (false == xA.contains(n)) {
                                xField.setAccType("rw");
                            }
                        } else {
                            xField.setAccType(n);
                        }
                        // Only a field tracked by name and without a resolved name takes the
                        // tracked class name as its resolved name.
                        if (resolved == null && 0 == c)
                            xField.setResolved(reflectionTracker.getClassName());
                        if (!found)
                            fdf.add(xField);
                        addFieldToSegments(c, fieldName, xField);
                    }
                }
            } else if (owner.equals("java/lang/Class")) {     // Class reflection
                if (name.equals("forName")) {
                    if (false == reflectionTracker.recordForName(codeOffset, codeOffset + 3, lastLoadedVar)) {
                        reflectionTracker.recordClassRef(codeOffset + 3, lastLoadedVar);
                    }
                } else if (name.equals("getField") || name.equals("getDeclaredField")) {
                    // Each getField or getDeclaredField gets the next lookup number;
                    // getDeclaredFields is followed through a later AALOAD.
                    fieldAccessCount++;
                    reflectionTracker.recordFieldLookup(codeOffset + 3, fieldAccessCount, false, -1);
                } else if (name.equals("getDeclaredFields")) {
                    reflectionTracker.recordDeclaredFields(codeOffset + 3);
                }
            } else if (name.startsWith("access$")) {
                // synthetic accessor: get or set field on enclosing class
                descriptorInfo.set(codeOffset, owner, name, desc);
            } else {          // function call recording
                // Other calls are recorded as Lowner;name desc together with the offset of the
                // current segment, not of the call, and whether this was loaded; the same string's
                // hashCode asks the Repository whether the callee locks or unlocks.
                StringBuilder sb = new StringBuilder("L");
                sb.append(owner);
                sb.append(";");
                sb.append(name);
                sb.append(desc);
                StrIntBool call = new StrIntBool(sb.toString(), currentSeg.getOffset(), thisLoaded);
                calledMethods.add(call);
                if (!Repository.isMethodInfoMapEmpty()) {
                    calleeLocks = Repository.findMethodInfoLU(sb.toString().hashCode());
                }
            }

            FrameSnapshot snapshot = null;
            String castType = null;
            if (!name.startsWith("<")) {
                invokeIndex++;
                if (INVOKEVIRTUAL == opcode || INVOKEINTERFACE == opcode || INVOKESTATIC == opcode) {
                    // For lock, unlock and tryLock calls the last object-returning invoke is
                    // captured when it was the previous instruction, e.g. getLock() as instruction
                    // 10 and lock() as 11, or two back with a CHECKCAST between them, whose type
                    // becomes castType.
                    if (concurrentLocks == ConcurrentLocksEnum.LOCK || concurrentLocks == ConcurrentLocksEnum.UNLOCKED
                            || concurrentLocks == ConcurrentLocksEnum.TRYLOCK) {
                        int idx = frameSnapshot.getMaxLocals();
                        int distance = instructionCount - idx;
                        if (distance == 1) {                         // snapshot immediately precedes the call
                            snapshot = new FrameSnapshot(frameSnapshot);
                        } else if (distance == 2) {
                            StringAndInt prev = opcodeLog.get(instructionCount - 1);
                            if (prev.getInt() == CHECKCAST) {
                                castType = prev.getStr();
                                snapshot = new FrameSnapshot(frameSnapshot);
                            }
                        }
                    }
                    // frameSnapshot then describes this call if it returns an object type and is
                    // reset otherwise; constructors and class initializers reset it too.
                    if (desc.contains(")L"))
                        frameSnapshot.set(name, desc, owner, codeOffset, opcode, instructionCount);
                    else frameSnapshot.reset();
                }
            } else frameSnapshot.reset();
            reflectionTracker.advance(codeOffset);
            codeOffset += 3;
            // An interface call counts as five bytes (three plus two) and every other invoke as
            // three, so after this line codeOffset is callOffset + 5 or callOffset + 3.
            if (INVOKEINTERFACE == opcode) codeOffset += 2;
            // LOCK opens a lock segment at the offset after the call and remembers that offset for
            // a return that may follow.
            if (concurrentLocks == ConcurrentLocksEnum.LOCK) {
                lockBlockStart(snapshot);
                concurrentLocks = ConcurrentLocksEnum.NONE;
                lockReturnOffset = codeOffset;
            } else if (concurrentLocks == ConcurrentLocksEnum.UNLOCKED) {
                hasLockCall = true;
                concurrentLocks = ConcurrentLocksEnum.NONE;
                // The search starts one byte before the call, so a segment that begins at the
                // call's own offset is not the one closed.
                recordUnlockSegment(callOffset - 1, lastLoadedVar, snapshot, castType);
            } else if (calleeLocks != null) {
                callsLockMethod = true;
                // calleeLocks true means the callee is known to lock, so a block starts after the
                // call. False means it is known to unlock.
                if (calleeLocks) blockCallStart(codeOffset);
                else recordUnlockCall();
            }
            // fieldReadDistance grows by the call's size; only a Boolean.booleanValue call keeps a
            // running distance, as every other call set it to -1 above.
            if (fieldReadDistance != -1)
                fieldReadDistance += codeOffset - callOffset;
            thisLoaded = false;
        }

        /**
         * LDC constants count two bytes and long or double constants three; other constant kinds
         * add nothing.
         */
        @Override
        public void visitLdcInsn(Object value) {
            super.visitLdcInsn(value);
            instructionCount++;
            opcodeLog.add(instructionCount, LDC);
            clearFieldPath();
            int c1 = 0;
            reflectionTracker.advance(codeOffset);
            // Class constants whose Java name contains a slash go to stackTracker.
            if (value instanceof Type) {
                String as = TypeNames.toJavaName((Type) value);
                if (as.contains("/")) stackTracker.addClassConst(codeOffset, as);
                c1 = 2;
            } else if (value instanceof Integer || value instanceof Float) {
                c1 = 2;
                // In constructors and class initializers of a class with volatile fields the value
                // and its offset are kept for initial-value detection in visitFieldInsn.
                if (currentMethod != null && currentMethod.getName().startsWith("<") && hasVolatileFields) {
                    nameIndex.set(String.valueOf(value), codeOffset);
                }
            } else if (value instanceof String) {
                c1 = 2;
                // A string becomes the tracked reflective field name when the tracker expects one,
                // and is otherwise recorded as a string at the following offsets.
                if (reflectionTracker.expectsFieldName()) {
                    reflectionTracker.setFieldName(value.toString());
                } else
                    reflectionTracker.recordString(value.toString(), codeOffset + 2, codeOffset + 4);
                if (currentMethod != null && currentMethod.getName().startsWith("<") && hasVolatileFields) {
                    nameIndex.set(String.valueOf(value), codeOffset);
                }
            } else if (value instanceof Long || value instanceof Double) {
                c1 = 3;
            }
            codeOffset += c1;
            if (fieldReadDistance != -1)
                fieldReadDistance += c1;
        }

        /**
         * MULTIANEWARRAY counts four bytes.
         */
        @Override
        public void visitMultiANewArrayInsn(String desc, int dims) {
            super.visitMultiANewArrayInsn(desc, dims);
            instructionCount++;
            opcodeLog.add(instructionCount, MULTIANEWARRAY);
            clearFieldPath();
            reflectionTracker.advance(codeOffset);
            codeOffset += 3 + 1;
            if (fieldReadDistance != -1)
                fieldReadDistance += 3 + 1;
        }

        /**
         * invokedynamic, e.g. for a lambda, takes five bytes. It is not counted in
         * instructionCount, as ClassInstrumenter does not count it either.
         */
        @Override
        public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
            super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
            codeOffset += 5;
            if (fieldReadDistance != -1)
                fieldReadDistance += 5;
        }

        /**
         * Handles every zero-operand instruction, one byte each: monitor and return state,
         * constant tracking, catch segments after POP, array stores into parameters or array
         * fields, and AALOAD-based reflection.
         */
        @Override
        public void visitInsn(int op) {
            super.visitInsn(op);
            instructionCount++;
            opcodeLog.add(instructionCount, op);

            if (op == MONITORENTER) {
                monitorState = eMonitorState.ENTERED;
                hasMonitorEnter = true;
                monitorEnterCount++;
            } else if (op == MONITOREXIT) {
                // The instruction number of the exit lets a following GOTO or return close the
                // region.
                monitorState = eMonitorState.EXITED;
                lastMonitorExitIndex = instructionCount;
                monitorExitCount++;
            } else if ((op >= IRETURN && op <= RETURN) || op == ATHROW) {
                afterReturn = true;
                // The region is closed only when exactly one instruction lies between the
                // MONITOREXIT and this return or throw, that is, when instructionCount is two past
                // the exit, as in javac's handler of a synchronized block (MONITOREXIT, ALOAD,
                // ATHROW).
                if (monitorState == eMonitorState.EXITED && instructionCount == lastMonitorExitIndex + 2) {
                    closeLockRegion(true, lastMonitorExitIndex);
                    lastMonitorExitIndex = 0;
                    monitorState = eMonitorState.NONE;
                }
                // Any other instruction between them would advance codeOffset, so equality means
                // this return is the very next instruction after lock().
                if (op != ATHROW && lockReturnOffset == codeOffset) {  // return directly after lock()
                    removeLockSegment(currentMethod, codeOffset);
                }
            } else if (concurrentLocks == ConcurrentLocksEnum.TRYLOCK_RESULT_LOADED) {
                // While the tryLock result is loaded only ICONST_0 and ICONST_1 are kept, for
                // IF_ICMPNE in visitJumpInsn; other constants are not recorded then.
                tryLockConst = -1;
                if (op == ICONST_0 || op == ICONST_1) {
                    tryLockConst = op;
                    lastConst.setOffset(codeOffset);
                    lastConst.setOpcode(op);
                }
            } else if (op >= ACONST_NULL && op <= ICONST_5) { // record const
                // ACONST_NULL through ICONST_5 are recorded for constant writes in visitFieldInsn.
                lastConst.setOffset(codeOffset);
                lastConst.setOpcode(op);
            }

            // DUP keeps fieldPath, so a duplicated object keeps its GETFIELD chain, and is passed
            // to stackTracker; every other instruction clears fieldPath.
            if (op != DUP) {
                clearFieldPath();
                // A POP right at a typed catch handler discards the exception and still records
                // the catch segment.
                if (op == POP) {
                    if (catchPending) {
                        recordCatchSegment();
                        catchPending = false;
                    }
                } else if (op >= IASTORE && op <= SASTORE) {
                    // With an ALOAD slot on frameStack, a parameter slot, at most argCount for
                    // instance methods and below argCount for static ones, is marked written in
                    // localSlots; any other slot is traced back through opcodeLog to the ASTORE
                    // that filled it and then to an earlier GETFIELD or GETSTATIC of a matching
                    // array type, recorded as a write of that field.
                    if (!frameStack.isEmpty()) {
                        int idx = frameStack.peek();
                        boolean track = false;
                        if (!currentMo.getIsStatic()) {
                            if (argCount >= idx) track = true;
                        } else if (argCount > idx) {
                            track = true;
                        }
                        if (track) {
                            boolean fnd = false;
                            for (IntBool localSlot : localSlots) {
                                if (localSlot.getInt() == idx) {
                                    fnd = true;
                                    localSlot.setBool(true);
                                    break;
                                }
                            }
                            if (!fnd)
                                localSlots.add(new IntBool(idx, true));
                        } else {      // array local variable or external field
                            String varS = String.valueOf(idx);
                            boolean start = false;
                            for (int k = opcodeLog.size() - 1; k >= 0; k--) {
                                StringAndInt opK = opcodeLog.get(k);
                                if (opK != null) {
                                    int prevOp = opK.getInt();
                                    if (!start) {
                                        if (prevOp == ASTORE && opK.getStr().equals(varS)) start = true;
                                    } else if (prevOp == GETFIELD || prevOp == GETSTATIC) {
                                        // Entries read desc=owner/name, so [I=a/B/arr gives path
                                        // a/B/arr and owner a/B.
                                        String ansT = opK.getStr();
                                        int tT = ansT.indexOf("=");
                                        if (TypeNames.isArrayDescriptor(op, ansT.substring(0, tT))) {
                                            String path = ansT.substring(tT + 1);
                                            addArrayFieldAccess(path, path.substring(0, path.lastIndexOf("/")), "w", prevOp == GETSTATIC);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        frameStack.pop();
                    } else {
                        // Without a slot, the nearest earlier array field read of a matching type
                        // is taken.
                        for (int k = opcodeLog.size() - 1; k >= 0; k--) {
                            StringAndInt opK = opcodeLog.get(k);
                            if (opK != null) {
                                int prevOp = opK.getInt();
                                if (prevOp == GETFIELD || prevOp == GETSTATIC) {
                                    String ansT = opK.getStr();
                                    int tT = ansT.indexOf("=");
                                    if (TypeNames.isArrayDescriptor(op, ansT.substring(0, tT))) {
                                        String path = ansT.substring(tT + 1);
                                        addArrayFieldAccess(path, path.substring(0, path.lastIndexOf("/")), "w", prevOp == GETSTATIC);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (op >= IALOAD && op <= SALOAD) {
                    if (!frameStack.empty()) frameStack.pop();
                    // AALOAD after getDeclaredFields selects a Field by index, so it is passed to
                    // reflectionTracker with the running AALOAD count.
                    if (op == AALOAD) {
                        arrayLoadCount++;
                        int arrayRef = reflectionTracker.getArrayRef();
                        if (-1 != arrayRef)
                            reflectionTracker.recordFieldLookup(codeOffset + 1, arrayLoadCount, true, arrayRef);
                    }
                }
            } else stackTracker.addDup(codeOffset, frameSnapshot, instructionCount);
            reflectionTracker.advance(codeOffset);
            // lockReturnOffset is cleared after every zero-operand instruction.
            lockReturnOffset = -1;
            codeOffset += 1;
            if (fieldReadDistance != -1)
                fieldReadDistance += 1;
        }

        private void addArrayFieldAccess(String toFldStr, String ownerName, String a, boolean isStatic) {
            // Like addFieldAccesses but in currentSeg, storing the owner name as field type and
            // making the entry static once any access was static.
            ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields fields = currentSeg.getFields();
            if (null == fields) {
                fields = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFields();
                currentSeg.setFields(fields);
            }
            List fa = fields.getField();
            boolean fnd = false;
            for (ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field f : (List<ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field>) fa) {
                if (!toFldStr.equals(f.getName())) {
                    continue;
                }
                fnd = true;
                String ac = f.getAccType();
                if (!ac.equals("rw") && !ac.equals(a))   // if not both .. set 'both'
                    f.setAccType("rw");
                if (!f.isIsStatic() && isStatic)
                    f.setIsStatic(true);
                break;
            }
            if (!fnd) {
                ClassesContent.ClassContent.Methods.Method.AccSegments.Seg.Fields.Field f2 = factory.createClassesContentClassContentMethodsMethodAccSegmentsSegFieldsField();
                f2.setName(toFldStr);
                f2.setIsStatic(isStatic);
                f2.setFieldType(ownerName);
                f2.setAccType(a);
                fa.add(f2);
            }
        }

        /**
         * BIPUSH and NEWARRAY take two bytes and SIPUSH three; ASM sends only these three opcodes
         * here.
         */
        @Override
        public void visitIntInsn(int op, int val) {
            super.visitIntInsn(op, val);
            instructionCount++;
            opcodeLog.add(instructionCount, op);
            clearFieldPath();
            reflectionTracker.advance(codeOffset);
            if (op == BIPUSH ||
                    op == NEWARRAY) {
                codeOffset += 2;
                if (fieldReadDistance != -1)
                    fieldReadDistance += 2;

            } else if (op == SIPUSH) {
                codeOffset += 3;
                if (fieldReadDistance != -1)
                    fieldReadDistance += 3;
            }
        }

        /**
         * ALOAD feeds frameStack, stackTracker, parameter bookkeeping and aloadPositions; ASTORE
         * binds new objects and reflective references; ISTORE and ILOAD drive the tryLock and
         * tryAcquire result state machine.
         */
        @Override
        public void visitVarInsn(int varOp, int idx) {
            super.visitVarInsn(varOp, idx);
            instructionCount++;
            opcodeLog.add(instructionCount, varOp, String.valueOf(idx));
            clearFieldPath();
            reflectionTracker.advance(codeOffset);
            // The first variable instruction after Thread.start opens a segment typed with an
            // empty string, which flushSegments does not treat as untyped.
            if (threadStartPending) {
                threadStartPending = false;
                startSegment("");
                blockTracker.markBlock(codeOffset);
            }
            if (varOp == ALOAD) {
                if (concurrentLocks == ConcurrentLocksEnum.UNLOCKED) {
                    hasLockCall = true;
                    concurrentLocks = ConcurrentLocksEnum.NONE;
                    ensureSegmentAtOffset();
                    addSimpleBlockDetail(codeOffset, lastLoadedVar, unlockCount, MSBDTEnum.UNLOCK, -1, null);
                }
                lastLoadedVar = idx;
                aloadCount++;
                stackTracker.addLoad(idx, codeOffset, instructionCount);
                frameStack.push(idx);

                // Slot 0 of an instance method is this; other parameter slots are registered in
                // localSlots as loaded, to be matched with their declared types in
                // visitLocalVariable.
                if (!currentMo.getIsStatic()) {
                    if (lastLoadedVar == 0) {
                        thisLoaded = true;
                    } else if (argCount >= idx) {
                        boolean fnd = false;
                        for (IntBool localSlot : localSlots) {
                            if (localSlot.getInt() == idx) {
                                fnd = true;
                                break;
                            }
                        }
                        if (!fnd) {
                            localSlots.add(new IntBool(idx, false));
                        }
                    }
                } else if (argCount > idx) {
                    boolean fnd = false;
                    for (IntBool localSlot : localSlots) {
                        if (localSlot.getInt() == idx) {
                            fnd = true;
                            break;
                        }
                    }
                    if (!fnd) {
                        localSlots.add(new IntBool(idx, false));
                    }
                }
                // The ALOAD's slot, offset and running count are kept by instruction number for
                // closeLockRegion.
                int[] pos = new int[3];
                pos[0] = lastLoadedVar;
                pos[1] = codeOffset;
                pos[2] = aloadCount;
                aloadPositions.put(instructionCount, pos);
            } else if (varOp == ASTORE) {
                lastStoredVar = idx;
                stackTracker.addStore(lastStoredVar, codeOffset, instructionCount);
                // When newObjectTracker reports this offset, the slot is bound to the object just
                // constructed.
                if (newObjectTracker.isAt(codeOffset)) {
                    newObjectTracker.setVar(idx);
                }
            }
            if (false == reflectionTracker.isClassRefIdle()) {
                if (varOp == ASTORE) {
                    reflectionTracker.storeClassRef(idx, codeOffset);
                } else if (varOp == ALOAD) {
                    reflectionTracker.loadClassRef(idx);
                }
            }
            if (false == reflectionTracker.isFieldNameIdle()) {
                if (varOp == ASTORE) {
                    reflectionTracker.storeFieldRef(idx, codeOffset);
                } else if (varOp == ALOAD) {
                    reflectionTracker.loadFieldRef(idx);
                }
            }
            // An ISTORE after tryLock or tryAcquire remembers the slot, an ILOAD of that slot
            // marks the result loaded for the next jump, and a further ISTORE restarts detection
            // with the new slot. Example: tryLock, ISTORE 3, ILOAD 3, IFEQ leads to a block at the
            // next label.
            if (concurrentLocks == ConcurrentLocksEnum.TRYLOCK) {
                if (varOp == ISTORE) {
                    tryLockVar = idx;
                    concurrentLocks = ConcurrentLocksEnum.TRYLOCK_RESULT_VARNR_SET;
                }
            } else if (concurrentLocks == ConcurrentLocksEnum.TRY_ACQUIRE) {
                if (varOp == ISTORE) {
                    tryLockVar = idx;
                    concurrentLocks = ConcurrentLocksEnum.TRY_ACQUIRE_RESULT_VARNR_SET;
                }
            } else if (concurrentLocks == ConcurrentLocksEnum.TRYLOCK_RESULT_VARNR_SET) {
                if (varOp == ILOAD && idx == tryLockVar) {
                    concurrentLocks = ConcurrentLocksEnum.TRYLOCK_RESULT_LOADED;
                }
            } else if (concurrentLocks == ConcurrentLocksEnum.TRY_ACQUIRE_RESULT_VARNR_SET) {
                if (varOp == ILOAD && idx == tryLockVar) {
                    concurrentLocks = ConcurrentLocksEnum.TRY_ACQUIRE_RESULT_LOADED;
                }
            } else if (concurrentLocks == ConcurrentLocksEnum.TRYLOCK_RESULT_LOADED) {
                if (varOp == ISTORE) {
                    tryLockVar = idx;
                    concurrentLocks = ConcurrentLocksEnum.TRYLOCK;       // restart tryLock detection
                }
            } else if (concurrentLocks == ConcurrentLocksEnum.TRY_ACQUIRE_RESULT_LOADED && varOp == ISTORE) {
                tryLockVar = idx;
                concurrentLocks = ConcurrentLocksEnum.TRY_ACQUIRE;       // restart tryAcquire detection
            }

            // A catch handler's first variable instruction decides: ASTORE records the catch
            // segment, anything else cancels it.
            if (catchPending) {
                if (varOp == ASTORE) {
                    recordCatchSegment();
                }
                catchPending = false;
            }
            // Slots 0 to 3 have one-byte forms, other slots are counted as two bytes.
            int width = 1;
            if (idx > 3) width = 2;
            codeOffset += width;
            if (fieldReadDistance != -1)
                fieldReadDistance += width;
        }

        private void addMonitorCheck(String lb) {
            // Looks only at the method's first detail: when it is a MONITORENTER detail whose
            // returnType equals the jump's label name, it is marked exited and given the running
            // jump count.
            Iterator it = syncBlockDetails.getDetails(methodKey).iterator();
            if (it.hasNext()) {
                BlockState md = (BlockState) it.next();
                if (md.getType() != MSBDTEnum.MONITORENTER || !lb.equals(md.returnType)) {
                    return;
                }
                md.markMonitorExited();
                md.setLineNumber(jumpCount);
            }
        }

        /**
         * Every jump counts three bytes and ends the field-read window. Besides closing wait
         * segments it decides where a tryLock or tryAcquire block starts, closes a monitor region
         * on a GOTO right after MONITOREXIT, and notes fields whose values are tested.
         */
        @Override
        public void visitJumpInsn(int opcode, Label label) {
            super.visitJumpInsn(opcode, label);
            clearFieldPath();
            instructionCount++;
            jumpCount++;
            opcodeLog.add(instructionCount, opcode);
            String labelName = String.valueOf(label);
            addMonitorCheck(labelName);
            reflectionTracker.advance(codeOffset);
            if (waitPending) {
                // waitCallLength is subtracted from the current offset to find the segment before the
                // wait call, which is tagged with -100. A fresh untagged segment is then opened at
                // the jump, so the code that follows gets its own segment.
                recordWaitSegment(codeOffset - waitCallLength, -100);
                addSegmentAtOffset(codeOffset);                 // Chaining labels
                waitPending = false;
                waitCallLength = 0;
            }
            // IFNE, or IF_ICMPNE against ICONST_0, jumps when the lock or permit was taken, so the
            // target label is recorded in tryLockBlocks; IFEQ, or IF_ICMPNE against ICONST_1,
            // falls through when taken, so the block starts at the next label. A Semaphore or lock
            // on the stack becomes the site's entry, otherwise the last ALOAD slot is used.
            if (concurrentLocks != ConcurrentLocksEnum.NONE) {
                if (concurrentLocks != ConcurrentLocksEnum.TRYLOCK && concurrentLocks != ConcurrentLocksEnum.TRYLOCK_RESULT_LOADED) {
                    if (concurrentLocks == ConcurrentLocksEnum.TRY_ACQUIRE || concurrentLocks == ConcurrentLocksEnum.TRY_ACQUIRE_RESULT_LOADED) {
                        if (opcode == IFNE || (opcode == IF_ICMPNE && tryLockConst == ICONST_0)) {
                            concurrentLocks = ConcurrentLocksEnum.NONE;
                            FrameStack sse = stackTracker.getLast();
                            String nm = null;
                            if (sse != null)
                                nm = sse.getTypeName();
                            if (nm != null && nm.startsWith("Ljava/util/concurrent/Semaphore")) {
                                tryLockBlocks.put(labelName, new MonitorSite(-1, sse, MSBDTEnum.BLOCK_TRY_ACQUIRED));
                            } else {
                                tryLockBlocks.put(labelName, new MonitorSite(tryLockTarget, null, MSBDTEnum.BLOCK_TRY_ACQUIRED));
                            }
                        } else if (opcode == IFEQ) {
                            concurrentLocks = ConcurrentLocksEnum.TRY_ACQUIRED_LABEL_NEXT;
                            FrameStack sse = stackTracker.getLast();
                            String nm = null;
                            if (sse != null)
                                nm = sse.getTypeName();
                            if (nm != null && nm.startsWith("Ljava/util/concurrent/Semaphore")) tryLockTarget = -1;
                            else tryLockTarget = lastLoadedVar;
                        } else if (opcode == IF_ICMPNE && tryLockConst == ICONST_1) {
                            concurrentLocks = ConcurrentLocksEnum.TRY_ACQUIRED_LABEL_NEXT;
                        }
                    }
                } else {                                // the record for the label is added later in visitLabel()
                    if (opcode == IFNE || (opcode == IF_ICMPNE && tryLockConst == ICONST_0)) {
                        concurrentLocks = ConcurrentLocksEnum.NONE;
                        FrameStack sse = stackTracker.getLast();
                        String nm = null;
                        if (sse != null)
                            nm = sse.getTypeName();
                        if (nm != null && nm.startsWith("Ljava/util/concurrent/locks/")) {
                            tryLockBlocks.put(labelName, new MonitorSite(-1, sse, MSBDTEnum.BLOCK_TRYLOCKED));
                        } else {
                            tryLockBlocks.put(labelName, new MonitorSite(tryLockTarget, null, MSBDTEnum.BLOCK_TRYLOCKED));
                        }
                    } else if (opcode == IFEQ) {
                        concurrentLocks = ConcurrentLocksEnum.LOCK_LABEL_NEXT;
                        FrameStack sse = stackTracker.getLast();
                        String nm = null;
                        if (sse != null)
                            nm = sse.getTypeName();
                        if (nm != null && nm.startsWith("Ljava/util/concurrent/locks/")) tryLockTarget = -1;
                        else tryLockTarget = lastLoadedVar;
                    } else if (opcode == IF_ICMPNE && tryLockConst == ICONST_1) {
                        concurrentLocks = ConcurrentLocksEnum.LOCK_LABEL_NEXT;
                    }
                }
            }
            boolean removeLResult = false;
            // A GOTO right after MONITOREXIT ends the region, and the ALOAD before the exit
            // decides which segment is closed.
            if (opcode == GOTO) {
                if (monitorState == eMonitorState.EXITED && lastMonitorExitIndex == instructionCount - 1) {
                    closeLockRegion(false, lastMonitorExitIndex);
                    lastMonitorExitIndex = 0;
                    monitorState = eMonitorState.NONE;
                    removeLResult = true;
                }
            } else {
                // A conditional jump right after a field read, three bytes or fieldReadDistance
                // back, tests that field's value; int-like or reference fields are added to
                // volatileNames once.
                FrameStack last = stackTracker.getLast();
                int readOffset = last.getOffset();
                if (readOffset == codeOffset - 3 || readOffset + fieldReadDistance == codeOffset) {
                    String c = last.getTypeName();
                    if (c != null && (c.equals("Z") || c.equals("I") || c.equals("S")
                            || c.equals("B") || c.equals("C") || c.startsWith("L"))      // accept primitive values or references
                            && !volatileNames.contains(last.getName()))
                        volatileNames.add(last.getName());                                   // potential volatile field
                }
            }
            // monitorExitClosed stays set after a GOTO close; the next jump seen with a monitor
            // state active stores its label with state NONE, which visitLabel uses when that label
            // follows a return.
            if (monitorState != eMonitorState.NONE) {
                if (monitorExitClosed) {
                    monitorExitClosed = false;
                    tryLockBlocks.put(labelName, new MonitorSite(-1, null, MSBDTEnum.NONE));
                    monitorState = eMonitorState.NONE;
                } else if (removeLResult) monitorState = eMonitorState.NONE;
            }
            // The segment current at the jump is remembered with the target label for
            // resolveLocalLocks.
            jumpTargets.add(labelName, currentSeg.getOffset());

            codeOffset += 3;
            fieldReadDistance = -1;
        }

        /**
         * Labels add no bytes and only raise labelCount. With nothing pending a label opens a
         * block for a held-lock test, the method start or a label after a return, or else just
         * ensures a segment; with an event pending it opens the matching tryLock, tryAcquire,
         * await, monitor, wait, join, semaphore or thread-start block. While a monitor is exited
         * or a tryLock result slot awaits its ILOAD, labels change nothing else.
         */
        @Override
        public void visitLabel(Label label) {
            super.visitLabel(label);
            labelCount++;
            // A typed catch handler label arms catchPending; catch-all handlers have a null type
            // and do not.
            ExceptionRecord tryCatchRecord = findTryCatch(label);
            if (tryCatchRecord != null && tryCatchRecord.getType() != null) {
                catchPending = true;
            }
            clearFieldPath();
            reflectionTracker.advance(codeOffset);
            String lb = String.valueOf(label);
            if (eMonitorState.NONE == monitorState && false == joinPending && false == threadStartPending &&
                    false == waitPending && false == awaitPending && !semaphorePending &&
                    ConcurrentLocksEnum.NONE == concurrentLocks) {
                if (heldPending) {
                    recordHeldByCurrentThread(codeOffset);
                    blockTracker.addHeldLabel(lb, codeOffset, labelCount, instructionCount);
                    heldPending = false;
                    startSegment(null);
                    blockTracker.markBlock(codeOffset);
                    addBlockDetail(codeOffset, -1, -1, MSBDTEnum.BLOCK_HELDBYCURR_THR, null, null, -1);
                } else if (0 == codeOffset) {
                    startSegment(null);
                    blockTracker.addLabel(lb, codeOffset, true, false, labelCount, instructionCount);
                } else if (afterReturn) {
                    MonitorSite site = tryLockBlocks.get(lb);
                    startSegment(null);
                    afterReturn = false;
                    if (site == null) {
                        if (jumpTargets.containsName(lb)) {
                            blockTracker.markBlock(codeOffset);
                            addBlockDetail(codeOffset, -1, -1, MSBDTEnum.NONE, null, lb, -1);
                            blockTracker.addLabel(lb, codeOffset, true, true, labelCount, instructionCount);
                        } else
                            blockTracker.addLabel(lb, codeOffset, false, false, labelCount, instructionCount);
                    } else {
                        blockTracker.markBlock(codeOffset);
                        MSBDTEnum blockState = site.getState();
                        // A tryLock site passes its slot or, when the slot is -1, its stack entry;
                        // every other site records a tryAcquire label.
                        if (blockState == MSBDTEnum.BLOCK_TRYLOCKED) {
                            int varIndex = site.getVarIndex();
                            if (varIndex != -1) addBlockDetail(codeOffset, varIndex, varIndex, blockState, null, lb, -1);
                            else addBlockDetail(codeOffset, varIndex, varIndex, blockState, site.getEntry(), lb, -1);
                            blockTracker.addLabel(lb, codeOffset, true, true, labelCount, instructionCount);
                        } else {
                            addBlockDetail(codeOffset, -1, -1, blockState, null, lb, -1);
                            blockTracker.addTryAcquiredLabel(lb, codeOffset, labelCount, instructionCount);
                        }
                    }
                } else {
                    ensureSegmentAtOffset();
                    blockTracker.addLabel(lb, codeOffset, false, false, labelCount, instructionCount);
                }
            } else if (eMonitorState.EXITED != monitorState && ConcurrentLocksEnum.TRYLOCK_RESULT_VARNR_SET != concurrentLocks) {
                // The fall-through tryLock block starts here; a known slot is used once and
                // cleared, otherwise the latest stack entry stands for the lock.
                if (concurrentLocks == ConcurrentLocksEnum.LOCK_LABEL_NEXT) {
                    startSegment(null);
                    blockTracker.markBlock(codeOffset);
                    blockTracker.addLabel(lb, codeOffset, true, true, labelCount, instructionCount);
                    concurrentLocks = ConcurrentLocksEnum.NONE;
                    if (tryLockTarget != -1) {
                        addBlockDetail(codeOffset, tryLockTarget, tryLockTarget, MSBDTEnum.BLOCK_TRYLOCKED, null, lb, -1);
                        tryLockTarget = -1;                                  // avoid double usage
                    } else {
                        addBlockDetail(codeOffset, tryLockTarget, tryLockTarget, MSBDTEnum.BLOCK_TRYLOCKED, stackTracker.getLast(), lb, -1);
                    }
                } else if (concurrentLocks == ConcurrentLocksEnum.TRY_ACQUIRED_LABEL_NEXT) {
                    startSegment(null);
                    blockTracker.markBlock(codeOffset);
                    blockTracker.addLabel(lb, codeOffset, true, true, labelCount, instructionCount);
                    concurrentLocks = ConcurrentLocksEnum.NONE;
                    if (tryLockTarget != -1) {
                        addBlockDetail(codeOffset, tryLockTarget, tryLockTarget, MSBDTEnum.BLOCK_TRY_ACQUIRED, null, lb, -1);
                        tryLockTarget = -1;                                  // avoid double usage
                    } else {
                        addBlockDetail(codeOffset, tryLockTarget, tryLockTarget, MSBDTEnum.BLOCK_TRY_ACQUIRED, stackTracker.getLast(), lb, -1);
                    }
                } else if (awaitPending) {
                    hasLockCall = true;
                    // waitCallLength holds the distance back from here to the segment before the await
                    // call.
                    markAwait1(codeOffset - waitCallLength);            // add segment before the call
                    awaitPending = false;
                    waitCallLength = 0;
                    startSegment("await2");
                    blockTracker.markBlock(codeOffset);
                    blockTracker.addLabel(lb, codeOffset, true, true, labelCount, instructionCount);
                } else if (monitorState == eMonitorState.ENTERED) {
                    // After MONITORENTER the next label opens an mEnter block whose monitor
                    // variable is the slot of the last ASTORE.
                    monitorState = eMonitorState.NONE;
                    blockTracker.addMonitorLabel(lb, codeOffset, lastStoredVar, labelCount, instructionCount);
                    startSegment("mEnter");
                    blockTracker.markBlock(codeOffset);
                    addEnterDetail(codeOffset, monitorEnterCount, lb);
                } else {
                    if (waitPending) {
                        // The segment where the wait call began is tagged with -100 and a new
                        // segment opens at the label for the code after the wait.
                        recordWaitSegment(codeOffset - waitCallLength, -100);
                        addSegmentAtOffset(codeOffset);                 // Chaining labels
                        blockTracker.addWaitLabel(lb, codeOffset, labelCount, instructionCount);
                        startSegment(null);
                        blockTracker.markBlock(codeOffset);
                        waitPending = false;
                        waitCallLength = 0;
                    } else if (joinPending) {
                        // Example: a join()V call of length 4 with this label at 50 turns the
                        // segment at 46 into -4600 and opens a new one at 50.
                        recordJoinSegment(codeOffset - joinCallLength, -100);
                        addSegmentAtOffset(codeOffset);                 // Chaining labels
                        blockTracker.addJoinLabel(lb, codeOffset, labelCount, instructionCount);
                        startSegment(null);
                        blockTracker.markBlock(codeOffset);
                        joinPending = false;
                        joinCallLength = 0;
                    } else if (semaphorePending) {
                        recordSemaphoreSegment(codeOffset - semaphoreCallLength, -100);
                        addSegmentAtOffset(codeOffset);                 // Chaining labels
                        blockTracker.addWaitLabel(lb, codeOffset, labelCount, instructionCount);
                        startSegment(null);
                        blockTracker.markBlock(codeOffset);
                        semaphorePending = false;
                        semaphoreCallLength = 0;
                    } else {
                        // Any other pending event opens a plain block, flagged as a thread start
                        // when one was pending; join and thread-start flags are cleared together.
                        startSegment(null);
                        blockTracker.markBlock(codeOffset);
                        boolean threadStart = false;
                        if (threadStartPending) threadStart = true;
                        joinPending = threadStartPending = false;
                        blockTracker.addLabel(lb, codeOffset, true, threadStart, labelCount, instructionCount);
                    }
                    monitorState = eMonitorState.NONE;
                }
            }
        }

        /**
         * IINC counts three bytes.
         */
        @Override
        public void visitIincInsn(int var, int increment) {
            super.visitIincInsn(var, increment);
            instructionCount++;
            opcodeLog.add(instructionCount, IINC);
            clearFieldPath();
            reflectionTracker.advance(codeOffset);
            codeOffset += 3;
            if (fieldReadDistance != -1)
                fieldReadDistance += 3;
        }

        /**
         * Counts 13 bytes plus four per case and rounds the end up to a multiple of four, so cases
         * 0 to 2 from offset 10 give 35, padded to 36.
         */
        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
            super.visitTableSwitchInsn(min, max, dflt, labels);
            instructionCount++;
            opcodeLog.add(instructionCount, TABLESWITCH);
            clearFieldPath();
            reflectionTracker.advance(codeOffset);
            codeOffset += 13 + ((max - min + 1) << 2);
            int padding = codeOffset % 4;
            if (padding > 0) codeOffset += 4 - padding;
        }

        /**
         * Counts 9 bytes plus eight per key and rounds up the same way, so two keys from offset 8
         * give 33, padded to 36.
         */
        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            super.visitLookupSwitchInsn(dflt, keys, labels);
            instructionCount++;
            opcodeLog.add(instructionCount, LOOKUPSWITCH);
            clearFieldPath();
            reflectionTracker.advance(codeOffset);
            codeOffset += 9 + (keys.length << 3);
            int padding = codeOffset % 4;
            if (padding > 0) codeOffset += 4 - padding;
        }

        /**
         * ASM reports try-catch blocks before the labels they name, so visitLabel can find the
         * handler's entry; no bytes are added.
         */
        @Override
        public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
            super.visitTryCatchBlock(start, end, handler, type);
            clearFieldPath();
            hasTryCatch = true;
            reflectionTracker.advance(codeOffset);
            ExceptionRecord tryCatchRecord = new ExceptionRecord(start, end, handler, type);
            tryCatchRecords.add(tryCatchRecord);
        }

        /**
         * ClassReader reports local variables after the instructions, so localSlots is complete
         * here, and nothing is recorded when the class file has no local variable table. Each
         * loaded reference or array parameter of a non-constructor method with reference
         * parameters goes into firstSeg as desc:slot, rw when an array store went through it and r
         * otherwise. Static methods shift the slot by one, so an int[] in slot 0 that was written
         * gives [I:1 rw.
         */
        @Override  // collect references parameters
        public void visitLocalVariable(String nm, String desc, String signature, Label start, Label end, int index) {
            super.visitLocalVariable(nm, desc, signature, start, end, index);
            if (currentMo.getMethodName().startsWith("<")) return;
            if (false == currentMo.hasReferenceParameters()) return;
            if (false == desc.startsWith("L") && false == desc.startsWith("["))
                return;
            int idx;
            if (currentMo.getIsStatic()) {
                if (argCount <= index) return;
                idx = index + 1;
            } else {
                if (index == 0 || argCount < index) return;
                idx = index;
            }
            Boolean fnd = findLocalAccessFlag(index);
            if (fnd == null) return;

            String a = (true == fnd.booleanValue()) ? "rw" : "r";
            String ms = desc + ":" + idx;
            addFieldAccesses(ms, desc, a);
        }

        /**
         * null when the slot was never loaded, otherwise whether an array store went through it.
         */
        private Boolean findLocalAccessFlag(int n) {
            Boolean f = null;
            for (IntBool localSlot : localSlots) {
                if (localSlot.getInt() == n) {
                    f = localSlot.getBool();
                    break;
                }
            }
            return f;
        }

        /**
         * Runs once per method; codeOffset 0 means no instructions were seen, as for abstract or
         * native methods, and skips all work. Otherwise it flushes and prunes segments, builds the
         * access blocks on currentMo, sets its lock/unlock flag and propagation class, moves calls
         * into currentMo and fills the class-wide key sets.
         */
        @Override
        public void visitEnd() {
            if (currentMethod != null && codeOffset > 0) {
                // A method with no invokes is a propagation candidate unless volatile, lock, wait
                // or thread activity clears this below.
                boolean propagate = invokeIndex == 0;
                if (!jumpTargets.isEmpty()) {
                    resolveLocalLocks();
                }
                boolean flushed = false;
                // Methods with monitors, synchronized access or semaphores are flushed and pruned;
                // lock calls alone only flush. The rest flush, keeping the block at offset 0 when
                // there are thread calls, waits, try-catch, lock-method calls or reference
                // parameters, and are then pruned.
                if (!hasMonitorEnter && !isSynchronized && !hasSemaphore) {
                    if (hasLockCall) {
                        flushSegments(true);
                        flushed = true;
                    }
                } else {
                    flushSegments(true);
                    pruneSegments();
                    flushed = true;
                }
                if (!flushed) {
                    if (!hasThreadCall && !hasWait && !hasTryCatch && !callsLockMethod) {
                        if (hasRefParams) flushSegments(true);
                        else flushSegments(false);
                    } else {
                        flushSegments(true);
                    }
                    pruneSegments();
                }
                ClassesContent.ClassContent.Methods.Method.Allocs allocs = currentMethod.getAllocs();
                if (allocs != null) {
                    for (String s : allocs.getNew()) {
                        if (s.endsWith("ClassLoader"))
                            classLoaderFlag = true;
                    }
                }
                boolean hasAccesses = buildAccessSegments();         // Generate field table
                boolean refParamsUsed = currentMo.hasReferenceParameters();
                // Exactly one lock() and no unlock() marks a method that locks, the reverse one
                // that unlocks, and other unbalanced counts set nothing. In a skipped class such a
                // method drops its segments when no other field remains in them and it records no
                // calls.
                if ((unlockCount != 0 || lockCount != 0) && unlockCount != lockCount) {
                    if (lockCount == 1 && unlockCount == 0) {
                        currentMo.setLocksUnlocks(true);
                        if (skipFlag && countUnresolvedFields() == 0 && calledMethods.isEmpty()) {
                            clearSegments();
                        }
                    } else if (lockCount == 0 && unlockCount == 1) {
                        currentMo.setLocksUnlocks(false);
                        if (skipFlag && countUnresolvedFields() == 0 && calledMethods.isEmpty()) {
                            clearSegments();
                        }
                    }
                }
                // Reference parameters only count when some access was found.
                if (refParamsUsed && !hasAccesses) refParamsUsed = false;
                // CBPT needs no volatile fields in the class, no volatile read, no thread, wait,
                // monitor, lock, synchronized or semaphore activity, hasOneOrNoneB true and no
                // reference parameters in use. With reference parameters in use the method is
                // CANTBE_P but keeps propagate; every other failing case sets CANTBE_P and
                // propagate false.
                if (!hasVolatileFields && !accessesVolatile) {
                    if (!hasThreadCall && !hasWait && !hasMonitorEnter && !hasLockCall
                            && !isSynchronized && !hasSemaphore) {
                        if (currentMo.hasOneOrNoneB()) {
                            if (refParamsUsed) currentMo.setMoPropInfo(PropEnum.CANTBE_P);
                            else currentMo.setMoPropInfo(PropEnum.CBPT);
                        } else {
                            currentMo.setMoPropInfo(PropEnum.CANTBE_P);
                            propagate = false;
                        }
                    } else {
                        currentMo.setMoPropInfo(PropEnum.CANTBE_P);
                        propagate = false;
                    }
                } else {
                    currentMo.prepareVolatileSignature();
                    propagate = false;
                    currentMo.setMoPropInfo(PropEnum.CANTBE_P);
                }
                try {
                    // A call recorded at one segment offset both with and without this loaded ends
                    // with false; the owner descriptor, up to the first semicolon, is stored under
                    // the call's hash for collectPropagatableMethods.
                    for (StrIntBool call : calledMethods) {
                        String callKey = call.getName();
                        int hashcode = callKey.hashCode();
                        int offset = call.getOffset();
                        boolean loadsThis = call.getFlag();
                        Boolean existing = currentMo.getCalledMethodsInfo(offset, hashcode);
                        if (existing == null) currentMo.setCalledMethodsInfo(offset, hashcode, loadsThis);
                        else if (existing.booleanValue() != loadsThis) currentMo.modifyCalledMethodsInfo(offset, hashcode, false);
                        String ownerDesc = callKey.substring(0, callKey.indexOf(";") + 1);
                        calleeOwners.put(ownerDesc, hashcode);
                    }
                } catch (Exception e) {
                    RaceLogger.logToCurrentWriter('E', visitorClassName, "ve", klassObject.getClassName() + " " + e.toString());
                }
                if (propagate) {
                    propagationCandidates.add(methodKey);
                }
                if (hasSemaphore) {
                    semaphoreMethods.add(methodKey);
                }
                // Parameter slots are stored only for non-constructor methods whose reference
                // parameters had accesses.
                if (refParamsUsed && !currentMo.getMethodName().startsWith("<")) {
                    ArrayList<Integer> aml = new ArrayList<Integer>();
                    for (IntBool localSlot : localSlots) {
                        aml.add(Integer.valueOf(localSlot.getInt()));
                    }
                    if (!aml.isEmpty()) {
                        methodParamSlots.put(methodKey, aml);
                    }
                }
                // currentMo, currentMethod and methodKey are cleared here; the next visitMethod
                // sets them again.
                currentMo = null;
                currentMethod = null;
                methodKey = null;
            }
            super.visitEnd();
        }
    }
}
