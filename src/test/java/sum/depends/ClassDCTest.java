/*
 * Passes the compiled nested classes of Shapes through ClassDC and registers each analysis in the
 * Repository. It then inspects the returned bytes with ASM. The bytes must pass
 * CheckClassAdapter's data-flow check and carry CSide hook calls at the expected places. Loaded
 * into a fresh class loader, they must give the same Callable result as the untouched class. Hook
 * placement is judged by the nearest real call before or after an instruction, skipping the calls
 * that only build hook arguments. CSide.configure runs before each comparison, so the hooks run in
 * the mode the bytes were made for.
 */
package sum.depends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.CheckClassAdapter;

import sum.cside.CSide;
import sum.cside.KlassObject;
import sum.cside.MO;
import sum.cside.Repository;
import sum.cside.ValueMember;
import sum.cside.ValueTypeEnum;

/**
 * Runs ClassDC on the classes in Shapes, as the agent's transform does, and checks the bytes it
 * gives back: they verify, load and run as before, and the CSide calls stand where they belong.
 */
class ClassDCTest {

    /**
     * The internal name that every hook call's owner is compared with.
     */
    private static final String CSIDE = "sum/cside/CSide";
    /** Owners of the calls that only build the arguments of a hook. */
    private static final Set<String> ARGUMENT_OWNERS = new HashSet<>(Arrays.asList(
            "java/lang/Thread", "java/lang/Integer", "sum/cside/Repository", "sum/cside/MethodMap"));

    static {
        // SumConfig reads <SUMDIR>/config/Sum.cfg; the project's own config ships with the code.
        if (System.getProperty("SUMDIR") == null) {
            // A SUMDIR given from outside is kept, and only a missing one falls back to the
            // working directory.
            System.setProperty("SUMDIR", System.getProperty("user.dir"));
        }
    }

    /**
     * Set by each instrument call, including calls that return null, so tests can inspect the
     * analysis without the bytes.
     */
    private KlassObject lastKlass;

    private static byte[] original(String simpleName) throws IOException {
        // Reads the compiled Shapes$<name>.class from the test class path. Inner names such as
        // "Outer$Inner" map to Shapes$Outer$Inner.class.
        try (InputStream in = Shapes.class.getResourceAsStream("Shapes$" + simpleName + ".class")) {
            return in.readAllBytes();
        }
    }

    private byte[] instrument(String simpleName, boolean profile) throws Exception {
        byte[] b = original(simpleName);
        // ClassDC receives the whole array, with offset 0 and the full length.
        ClassDC dc = new ClassDC(b, 0, b.length);
        byte[] out = dc.getInstrumentedCode(profile);
        lastKlass = dc.getKlassObject();
        // Only classes ClassDC actually instrumented go into the Repository. The Loader case
        // returns null and stays out.
        if (out != null) {
            Repository.addClassToRepository1(lastKlass);
        }
        return out;
    }

    /** Full data-flow verification, with the types resolved through the test's loader. */
    private static void verify(byte[] out) {
        StringWriter sw = new StringWriter();
        // Resolves types through the test's loader so that the sum.cside types in the hook calls
        // can be checked. Any message written to sw fails the test.
        CheckClassAdapter.verify(new ClassReader(out), ClassDCTest.class.getClassLoader(), false, new PrintWriter(sw));
        assertEquals("", sw.toString());
    }

    /**
     * Returns the first method with this name, so overloads are not told apart.
     */
    private static MethodNode method(byte[] out, String name) {
        ClassNode cn = new ClassNode();
        new ClassReader(out).accept(cn, 0);
        for (MethodNode m : cn.methods) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static boolean isHook(AbstractInsnNode insn) {
        return insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(CSIDE);
    }

    private static List<String> hooks(MethodNode m) {
        List<String> names = new ArrayList<>();
        // The names come in instruction order, so the first and last entries are the first and
        // last hooks in the method.
        for (AbstractInsnNode insn : m.instructions) {
            if (isHook(insn)) {
                names.add(((MethodInsnNode) insn).name);
            }
        }
        return names;
    }

    /** The first call after insn that does not only build hook arguments, or null. */
    private static MethodInsnNode nextCall(AbstractInsnNode insn) {
        for (AbstractInsnNode i = insn.getNext(); i != null; i = i.getNext()) {
            // Calls to Thread, Integer, Repository and MethodMap are skipped, since they only push
            // a hook's arguments.
            if (i instanceof MethodInsnNode && !ARGUMENT_OWNERS.contains(((MethodInsnNode) i).owner)) {
                return (MethodInsnNode) i;
            }
        }
        return null;
    }

    private static MethodInsnNode previousCall(AbstractInsnNode insn) {
        for (AbstractInsnNode i = insn.getPrevious(); i != null; i = i.getPrevious()) {
            if (i instanceof MethodInsnNode && !ARGUMENT_OWNERS.contains(((MethodInsnNode) i).owner)) {
                return (MethodInsnNode) i;
            }
        }
        return null;
    }

    private static List<AbstractInsnNode> find(MethodNode m, int opcode, String name) {
        List<AbstractInsnNode> found = new ArrayList<>();
        for (AbstractInsnNode insn : m.instructions) {
            if (insn.getOpcode() == opcode
                    && (name == null || name.equals(((MethodInsnNode) insn).name))) {
                found.add(insn);
            }
        }
        return found;
    }

    private static String hookAfter(AbstractInsnNode insn) {
        MethodInsnNode call = nextCall(insn);
        // Returns null when the next real call is application code, so an assertion of a hook name
        // then fails.
        return call != null && isHook(call) ? call.name : null;
    }

    private static String hookBefore(AbstractInsnNode insn) {
        MethodInsnNode call = previousCall(insn);
        return call != null && isHook(call) ? call.name : null;
    }

    /** Defines the given classes in a fresh loader, so statics start anew; others come from the parent. */
    private static Object run(String mainName, Map<String, byte[]> classes) throws Exception {
        // Child-first only for the given names. Every other class, CSide included, comes from the
        // parent, so hooks in the loaded class share CSide's state with the test.
        ClassLoader loader = new ClassLoader(ClassDCTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                byte[] b = classes.get(name);
                if (b == null) {
                    return super.loadClass(name, resolve);
                }
                // findLoadedClass under the loading lock makes sure each name is defined only once
                // in this loader.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : defineClass(name, b, 0, b.length);
                }
            }
        };
        Class<?> c = loader.loadClass("sum.depends.Shapes$" + mainName);
        // Each Shapes class under test is a Callable with a no-argument constructor, and its
        // call() result is what gets compared.
        return ((Callable<?>) c.getDeclaredConstructor().newInstance()).call();
    }

    private static void runsAsBefore(String simpleName, byte[] out) throws Exception {
        // Analysis-mode bytes are run with the hooks active.
        runsAsBefore(simpleName, out, false);
    }

    /** In analysis mode the hooks run as the agent sets them up. */
    private static void runsAsBefore(String simpleName, byte[] out, boolean profile) throws Exception {
        // ThreadTracker keeps the mode it was first created in, so the profile-mode bytes run with
        // the hooks idle.
        CSide.configure(!profile, false, false, null, null, null);
        // Original and instrumented bytes run in two fresh loaders, so statics start anew for each
        // run. The results must be equal by equals.
        String name = "sum.depends.Shapes$" + simpleName;
        Object before = run(simpleName, Map.of(name, original(simpleName)));
        Object after = run(simpleName, Map.of(name, out));
        assertEquals(before, after);
    }

    @Test
    void sharedFieldMethodGetsEntryAndExitCalls() throws Exception {
        byte[] out = instrument("Racy", false);
        assertNotNull(out);
        verify(out);
        List<String> run = hooks(method(out, "run"));
        assertEquals("cN", run.get(0));
        assertEquals("cE", run.get(run.size() - 1));
        MethodNode call = method(out, "call");
        // Every Thread.start in call must be followed, as the next real call, by cB.
        for (AbstractInsnNode start : find(call, Opcodes.INVOKEVIRTUAL, "start")) {
            assertEquals("cB", hookAfter(start));
        }
        runsAsBefore("Racy", out);
    }

    @Test
    void methodCarryingAHelpersAccessesGetsEntryAndExitCalls() throws Exception {
        byte[] out = instrument("Helped", false);
        assertNotNull(out);
        verify(out);
        List<String> run = hooks(method(out, "run"));
        assertEquals("cN", run.get(0));
        assertEquals("cE", run.get(run.size() - 1));
        runsAsBefore("Helped", out);
    }

    @Test
    void primitiveFieldsKeepTheirType() throws Exception {
        instrument("Racy", false);
        // The field "count" of Racy must be recorded as INT.
        ValueMember count = lastKlass.getKlassFields().getMembers().get("count");
        assertEquals(ValueTypeEnum.INT, count.getValueType());
    }

    @Test
    void arrayParametersKeepTheirDimensions() throws Exception {
        instrument("Grid", false);
        for (MO mo : lastKlass.getKlassMethods().getMap().values()) {
            if ("first".equals(mo.getMethodName())) {
                // Parameter 0 of first is an int[][], so its descriptor must keep both dimensions
                // as "[[I".
                assertEquals("[[I", mo.getParameterDesc(0).getStr());
                return;
            }
        }
        throw new AssertionError("no method first");
    }

    @Test
    void synchronizedBlockReportsAcquireAndRelease() throws Exception {
        byte[] out = instrument("Synced", false);
        assertNotNull(out);
        verify(out);
        MethodNode m = method(out, "call");
        // cBAL directly follows the first monitorenter, and cBRL directly precedes the first
        // monitorexit.
        assertEquals("cBAL", hookAfter(find(m, Opcodes.MONITORENTER, null).get(0)));
        assertEquals("cBRL", hookBefore(find(m, Opcodes.MONITOREXIT, null).get(0)));
        runsAsBefore("Synced", out);
    }

    @Test
    void classLiteralLockKeptInALocalIsInstrumented() throws Exception {
        byte[] out = instrument("ClassLocked", false);
        assertNotNull(out);
        verify(out);
        runsAsBefore("ClassLocked", out);
    }

    @Test
    void returnFromASynchronizedBlockGetsNoReleaseOfTheReturnedValue() throws Exception {
        byte[] out = instrument("SyncedReturn", false);
        assertNotNull(out);
        verify(out);
        MethodNode m = method(out, "call");
        // The last real call before the areturn is the exit hook, not a release that would operate
        // on the returned reference.
        assertEquals("cE", hookBefore(find(m, Opcodes.ARETURN, null).get(0)));
        runsAsBefore("SyncedReturn", out);
    }

    @Test
    void blockAfterALambdaHasItsOwnOffsetAsId() throws Exception {
        byte[] out = instrument("Lambda", false);
        assertNotNull(out);
        verify(out);
        // The hook after the monitorenter is cBAL, and the LDC just before it carries the block
        // id.
        MethodInsnNode bal = nextCall(find(method(out, "call"), Opcodes.MONITORENTER, null).get(0));
        assertEquals("cBAL", bal.name);
        // invokedynamic (5 bytes), astore_1, aload_0, getfield (3), dup, astore_2 and monitorenter
        // come first, so the block starts at 13.
        assertEquals(13, ((LdcInsnNode) bal.getPrevious()).cst);
        runsAsBefore("Lambda", out);
    }

    @Test
    void lockAndUnlockAreReported() throws Exception {
        byte[] out = instrument("Locked", false);
        assertNotNull(out);
        verify(out);
        MethodNode m = method(out, "call");
        assertEquals("cBAL", hookAfter(find(m, Opcodes.INVOKEVIRTUAL, "lock").get(0)));
        assertEquals("cBRL", hookBefore(find(m, Opcodes.INVOKEVIRTUAL, "unlock").get(0)));
        runsAsBefore("Locked", out);
    }

    @Test
    void everyLockCallIsReportedWithItsOwnId() throws Exception {
        byte[] out = instrument("TwoLocks", false);
        assertNotNull(out);
        verify(out);
        MethodNode m = method(out, "call");
        List<Object> ids = new ArrayList<>();
        for (AbstractInsnNode lock : find(m, Opcodes.INVOKEVIRTUAL, "lock")) {
            // Each lock call gets its own cBAL, whose id is the constant loaded just before it.
            MethodInsnNode hook = nextCall(lock);
            assertEquals("cBAL", hook.name);
            ids.add(((LdcInsnNode) hook.getPrevious()).cst);
        }
        assertEquals(2, ids.size());
        // Two lock calls in one method must give two different ids.
        assertNotEquals(ids.get(0), ids.get(1));
        runsAsBefore("TwoLocks", out);
    }

    @Test
    void catchHandlerReportsTheExit() throws Exception {
        byte[] out = instrument("Catching", false);
        assertNotNull(out);
        verify(out);
        MethodNode m = method(out, "call");
        // The first handler's next real call is cX, the exit reported when an exception is caught.
        MethodInsnNode exit = nextCall(m.tryCatchBlocks.get(0).handler);
        assertEquals("cX", exit.name);
        // the id is the handler's own segment, which starts after it
        assertTrue((Integer) ((LdcInsnNode) exit.getPrevious()).cst > 0);
        runsAsBefore("Catching", out);
    }

    @Test
    void lockWithoutCallToFollowLeavesTheStackBalanced() throws Exception {
        byte[] out = instrument("EmptyLock", false);
        assertNotNull(out);
        verify(out);
        // For this class only verification and the run are checked, with no hook positions
        // asserted.
        runsAsBefore("EmptyLock", out);
    }

    @Test
    void staticLockWithoutLocalIsInstrumentedAndReturns() throws Exception {
        // ClassDC runs on a separate thread and is stopped after 20 seconds, so a transform that
        // never returns fails the test instead of hanging the build.
        byte[] out = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> instrument("StaticLock", false));
        assertNotNull(out);
        verify(out);
        runsAsBefore("StaticLock", out);
    }

    @Test
    void waitIsBracketedByBlockCalls() throws Exception {
        byte[] out = instrument("Waiting", false);
        assertNotNull(out);
        verify(out);
        MethodNode m = method(out, "call");
        AbstractInsnNode wait = find(m, Opcodes.INVOKEVIRTUAL, "wait").get(0);
        // The wait call is bracketed by cB on both sides, and the surrounding monitorenter is
        // still followed by cBAL.
        assertEquals("cB", hookBefore(wait));
        assertEquals("cB", hookAfter(wait));
        assertEquals("cBAL", hookAfter(find(m, Opcodes.MONITORENTER, null).get(0)));
        runsAsBefore("Waiting", out);
    }

    @Test
    void reflectiveFieldReadIsReportedWithTheFieldAndItsObject() throws Exception {
        byte[] out = instrument("Reflective", false);
        assertNotNull(out);
        // cRGF takes (Thread, MO, Object, Field, int); the verifier checks that the renumbered
        // slots hold the object and the Field.
        verify(out);
        // cRGF takes the object and Field of the reflective read.
        assertTrue(hooks(method(out, "call")).contains("cRGF"));
        runsAsBefore("Reflective", out);
    }

    @Test
    void innerClassIsInstrumented() throws Exception {
        byte[] inner = instrument("Outer$Inner", false);
        assertNotNull(inner);
        verify(inner);
        MethodNode bump = method(inner, "bump");
        assertEquals("cBAL", hookAfter(find(bump, Opcodes.MONITORENTER, null).get(0)));
        // Both runs define Outer and Outer$Inner in the fresh loader. Only Inner is swapped for
        // instrumented bytes, so Outer is the untouched original in both.
        Map<String, byte[]> before = new HashMap<>();
        before.put("sum.depends.Shapes$Outer", original("Outer"));
        before.put("sum.depends.Shapes$Outer$Inner", original("Outer$Inner"));
        Map<String, byte[]> after = new HashMap<>(before);
        after.put("sum.depends.Shapes$Outer$Inner", inner);
        // Set directly here because runsAsBefore is not used, so the inner class's hooks run in
        // analysis mode.
        CSide.configure(true, false, false, null, null, null);
        assertEquals(run("Outer", before), run("Outer", after));
    }

    @Test
    void profileModeInsertsOnlyEntryExitAndCatchCalls() throws Exception {
        byte[] out = instrument("Locked", true);
        assertNotNull(out);
        verify(out);
        // Only entry, exit and catch hooks in their variants may appear. No lock or block hook may
        // be present even though Locked calls lock and unlock.
        Set<String> allowed = new HashSet<>(Arrays.asList("cN", "cNs", "cS", "cSs", "cE", "cEs", "cX"));
        List<String> found = hooks(method(out, "call"));
        assertEquals("cN", found.get(0));
        assertTrue(found.contains("cE"));
        assertTrue(allowed.containsAll(found), found.toString());
        // Passing true switches CSide's analysis off before the run.
        runsAsBefore("Locked", out, true);
    }

    @Test
    void classLoaderIsLeftAlone() throws Exception {
        // A null return means ClassDC left the class loader subclass uninstrumented.
        assertNull(instrument("Loader", false));
    }
}
