/*
 * Detects and records data races from instrumentation hooks and writes the results through
 * background writers. Most hooks check enabled and overloaded, update the calling thread's entry
 * in the shared ThreadTracker while holding the static lock, and then may call checkAccess.
 * checkAccess compares the current thread's record for a location with the top entry of every
 * other tracked thread; checkAccessPair and the shared-member branches decide whether two accesses
 * reach the same memory. A new race produces two stack texts for stackLog and a Race entry, which
 * either goes into the contentions report (marshalled to XML for logWriter) or is handed to
 * raceStore. For every compared pair of locations a result code is stored in DnsResultCache, and
 * in production mode the time spent in hooks is measured against a threshold to set overloaded.
 */
package sum.cside;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import sum.util.AgentConstants;
import sum.util.StateStore;
import sum.util.NetworkMessage;
import sum.util.SumUtil;
import sum.util.TimeStamp;
import sum.util.xml.tareport.Contentions;
import sum.util.xml.tareport.Contentions.Races.Race;
import sum.util.xml.tareport.ObjectFactory;
import sum.util.xml.tareport.XmlMarshaller;

/** This class is responsible for gathering race records.
 *
 */
public class CSide {


    /****************************************************************************
     *
     *   Static variables used for detecting heavy job load
     *
     *****************************************************************************/

    /** overloaded is true when the instrumentation overhead is above the threshold */
    private static volatile boolean overloaded = false;
    /**
     * Running total of milliseconds spent inside the hooks. Each hook adds end minus start around
     * its locked section. checkAccess's finally block divides this total by the run time to test
     * for overload, and getOverheadReport turns it into a percentage.
     */
    protected static volatile AtomicLong instrumentMillis = new AtomicLong(0);

    /**
     * Incremented each time checkAccess detects overload and on each resume call.
     */
    private static int disableCount = 0;
    /**
     * Sum of the spans from overloadStart to the moment overload was detected, added in
     * checkAccess's finally block.
     */
    private static volatile long overloadDuration = 0L;
    /**
     * Start of the current measuring span. resume sets it to the current time. While it is still
     * 0, the overload check uses startTime in its place.
     */
    private static volatile long overloadStart = 0L;

    /**
     * Thread that made the previous checkThreadSwitch call. It is held weakly, so it does not on
     * its own keep that thread reachable; once it is cleared, get() returns null and the next call
     * counts as a thread switch.
     */
    private static WeakReference<Thread> lastThread = null;


    /****************************************************************************
    *
    *   Static variables used for detecting a race
    *
    *****************************************************************************/

    private static final ObjectFactory factory = new ObjectFactory();
    /**
     * In-memory report that the detailed report methods and addRaces append to. Its races
     * container is created in the static block. Code that appends to it and marshals it does so
     * inside synchronized (contentions).
     */
    private static final Contentions contentions = factory.createContentions();

    /**
     * Per-thread stack tracker shared by all hooks. checkAccess iterates its threadStacks map, so
     * each key is a thread whose top entry can be compared.
     */
    private static final ThreadTracker   monitor = ThreadTracker.getInstance();

    /**
     * checkAccess resets this to false before it compares each other thread. It becomes true once
     * a result code has been stored or chosen for that pair, and reportSummary and the loop in
     * checkAccess read it to decide whether a fallback code is still needed.
     */
    private static boolean              reported = false;   // true if a racing pair has been reported
    /**
     * Set by checkAccessPair to 1, 3, 6, 7, 8 or 9. reportSummary stores it in DnsResultCache when
     * reported is true.
     */
    private static int               reportCode = 0;        // result code recorded for the checked pair

    /**
     * Set to true only by setProductionMode(false) and read only through isDeferred.
     */
    private static boolean deferred;
    /**
     * Master switch for the full hooks. When it is false, the exit and light-mode entry hooks fall
     * through to their lightMode branches. ssa and configure set it, and a failure inside
     * checkAccess clears it through setEnabledInternal(false).
     */
    private static boolean                enabled = true;
    /**
     * When enabled is false and this is true, cE, cEs, cX, cN, cNs, cS and cSs only count
     * invocations or push and pop point entries, with no race checks. configure calls
     * MO.initTracker only when this is false.
     */
    private static boolean                lightMode = false;
    /**
     * When true, the finally block of every checkAccess call compares hook time with thresholds[1]
     * and may set overloaded.
     */
    private static boolean          productionMode = false;

    /**
     * Stored by reference by configure. Only index 1 is read here, as the largest allowed ratio of
     * hook time to run time, so in production mode the array needs at least two elements.
     */
    protected static double [] thresholds;


    /****************************************************************************
    *
    *   Static variables used for logging records
    *
    *****************************************************************************/
    private static RolHandler logWriter = null;
    /**
     * Collects races that are reported in basic form. The basic report methods dedup against its
     * race list and add to it, and flush drains it. Created by initLoggers.
     */
    private static RaceReportHandler raceStore = null;

    /** stackLog is where the stack traces of each access stack being reported are recorded */
    private static AsyncFileWriter stackLog = null;
    /**
     * Created by spw. recordDuration does nothing while this is null.
     */
    private static ProWriter  sessionLog = null;

    /**
     * Set by iah. The two detailed report methods enqueue into it without a null check, so iah
     * must run before the first detailed race is reported.
     */
    private static JarPathCollector jarCollector = null;

    /**
     * Each stored race takes two consecutive tokens, raceCount+1 and raceCount+2. They name the
     * stack texts ("N.cstk!") and are written as the csIndex of each thread entry, which links a
     * thread entry to its stack text. The counter grows by 2 only after both stacks have been
     * built.
     */
    private static int raceCount = 0;
    public static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Single monitor held by every hook around its tracker update and checkAccess call. Because of
     * it, comparisons and the static race state (firstRecord, reported, pendingReport, raceCount)
     * are used by one thread at a time.
     */
    private static final Object lock = new Object();


    /****************************************************************************
    *
    * Static variables used for checking possible benign races
    *
    *****************************************************************************/
    /** firstRecord and secondRecord are the trackers of the two accesses
     *  being compared
     */
    private static AccessTracker firstRecord = null;
    /**
     * Both fields are set only inside checkAccess and read by checkAccessPair and the four report
     * methods. Those methods therefore depend on being reached from checkAccess, after the fields
     * have been assigned for the current pair.
     */
    private static AccessTracker secondRecord = null;
    /**
     * Holds (target, mo, ofs) triples already checked by the current thread since the last thread
     * switch. checkThreadSwitch clears it whenever a different thread enters a hook.
     */
    private static final UniqueKeySet recordFilter = new UniqueKeySet();


   /**
    * Notified under its own monitor when overload is detected. It must exist, which initLoggers
    * ensures, before an overload can be detected in production mode.
    */
   private static ActivityWatcher watchdog = null;
   /**
    * Created on the first srp call. isSettingsLoaded and getLoadedStrings dereference it directly,
    * so they need srp to have run first.
    */
   private static DeadlockDetector deadlockDetector = null;
   /**
    * Source label passed to RaceLogger in error messages.
    */
   private static final String className = CSide.class.getName();


    /** used for tracking elapsed time of this run */
    protected static long startTime;

    /**
     * Guards startTime, so that only the first configure call sets it and later reconfiguration
     * does not restart the overhead measurement.
     */
    private static volatile boolean started = false;
    /**
     * Set when checkAccessPair sends a static-field race to reportRaceBasic. reportSummary then
     * stores 4 instead of 5 when nothing else was reported, and clears it.
     */
    private static boolean pendingReport = false;

    /**
     * Set by ers. writeRunStat places its .runstat file in this directory and logs an error
     * instead while it is still null.
     */
    protected static String projectPath = null;

    /**
     * Set by sse with its first seven characters removed. While it is non-null, checkAccess calls
     * checkTestSpec, which clears it again.
     */
    private static String testSpec = null;
    /**
     * Boxed, so that null means configure never received a verbose setting.
     */
    private static Boolean verbose=null;

    /**
     * Set once by the static block. setProductionMode(true) copies it into the report.
     */
    private static String hostName;


    /****************************************************************************
     *
     *   static block for initialization of static fields
     */
    static {
        // The races container must exist before any race is reported, because the report methods
        // and addRaces call contentions.getRaces().getRace() without a null check.
        Contentions.Races races = factory.createContentionsRaces();
        contentions.setRaces(races);
        initHostName();
    }

    /****************************************************************************
     *
     * Starts the writer and monitor threads
     */
    public static void sat () {
        initLoggers();

    }

    /**
     * Each of the four writers is created and started only when its field is still null, so
     * repeated calls start no second thread. The report methods use stackLog, logWriter and
     * raceStore without null checks, and the overload path notifies watchdog, so this must run
     * before the first check.
     */
    private static void initLoggers () {

        if (stackLog == null) {
            stackLog = new AsyncFileWriter();
            stackLog.startWriter();
        }

        if (logWriter == null) {
            logWriter = new RolHandler();
            logWriter.startHandler();
        }

        if (raceStore == null) {
            raceStore = new RaceReportHandler(factory);
            raceStore.startThread();
        }

        if (watchdog == null) {
            watchdog = new ActivityWatcher();
            watchdog.startMonitor();
        }
    }

    /**
     * startTime stays 0 until configure first runs, so before then this returns the current epoch
     * time in milliseconds rather than a run length.
     */
    public static long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    /****************************************************************************
     *
     * Flush content to disk file
     */
    public static void flush() {
        // The writer threads are daemons and may not run again before the JVM halts, so what they
        // hold is written on the caller's thread: sorted races first, then stacks, then the report.
        if (raceStore != null) {
            raceStore.flush();
        }
        if (stackLog != null) {
            stackLog.drain();
        }
        flushLogWriter();
    }

    private static void flushLogWriter() {
        if (logWriter != null) {
            logWriter.flush();
            logWriter.resendIfChanged();
        }
    }

    /****************************************************************************
    *
    * JarPathCollector instance is created here.
    *
    */
    public static void iah(String jarPathStr, String agentJarDir, String runPath) {
        jarCollector = new JarPathCollector();
        jarCollector.addJarPaths(jarPathStr, agentJarDir, runPath);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String gsaprt() {

        return buildStatus();
    }

    /**
     * Produces "enabled,lightMode,lastTime". For example, enabled and not light with a last time
     * of 12345 gives "true,false,12345". When there is no logWriter, or its last time is 0, the
     * third part is "0".
     */
    private static String buildStatus() {
        StringBuilder b = new StringBuilder();

        if (enabled) {
            b.append("true");
        } else {
            b.append("false");
        }

        b.append(",");

        if (lightMode) {
            b.append("true");
        } else {
            b.append("false");
        }

        b.append(",");
        if (null == logWriter) {
            b.append("0");
        } else {
            long t = logWriter.getLastTime();
            if (t == 0) {
                b.append("0");
            } else {
                b.append(String.valueOf(t));
            }
        }

        return b.toString();
    }

    public static String getSettingsSummary() {
        return getSettingsValue();
    }

    public static String getSettingsValue() {
        // Returns "0" until srp has created the deadlock detector.
        if (null == deadlockDetector) {
            return "0";
        }

        return deadlockDetector.getDumpTimestamp();
    }

    /****************************************************************************
    *
    * Update project-specific path information here.
    */
    protected static void setMainClass(String mainClassName) {
        // Writes into the report without taking the contentions monitor.
        contentions.setMainClass(mainClassName);
    }

    public static void srp(String projectPathPrefix) {
        loadProject(projectPathPrefix);
    }

    /**
     * Derives two file names from one prefix: "proj" gives "proj.dlk" for the deadlock dump and
     * "proj.rol" for the report file and the stack writer's output location. The static paths are
     * set before the detector is created, so its thread starts with the path already in place;
     * later calls update the paths but never start a second detector.
     */
    private static void loadProject(String s) {

        String dlk = s + ".dlk";
        String rol = s + ".rol";

        RolHandler.setFilePath(rol);
        AsyncFileWriter.setOutputDir(rol);
        DeadlockDetector.setDumpFilePath(dlk);

        if (null == deadlockDetector) {
            deadlockDetector = new DeadlockDetector();
            deadlockDetector.startThread();
        }
    }

    public static void ers (String s) {
        storeProjectDir(s);
    }

    private static void storeProjectDir(String s) {
        projectPath = s;
    }

    /**
    *   Clears the overload state and re-initializes the thread tracker.
    */
    protected static void resume() {

        // Hooks return early while overloaded, so the pushes and pops skipped during that time
        // leave the tracked stacks out of step with the real ones. Clearing them lets tracking
        // restart from empty. The new overloadStart makes the next overload span count from now.
        synchronized (lock) {
            overloadStart = System.currentTimeMillis();
            monitor.clearAll();
            overloaded = false;
            disableCount++;
        }
    }

    public static void ssa(boolean flag) {
        setEnabledInternal(flag);
    }

    /**
     * Disabling clears every tracked stack, so entries pushed before the switch cannot be compared
     * after a later re-enable.
     */
    private static void setEnabledInternal(boolean flag) {

        synchronized (lock) {
            enabled = flag;
            if (!enabled) {
                monitor.clearAll();
            }
        }
    }

    // Settings for the instrumentation modes and thresholds
    public static void configure(boolean enableInstrumentation, boolean lightModeInstrumentation, boolean productionInstrumentationMode,
            Integer stackDepth, double [] thresholdArray, Boolean verboseMode) {

        applyConfig(enableInstrumentation, lightModeInstrumentation, productionInstrumentationMode,
              stackDepth, thresholdArray, verboseMode);
    }

    private static void applyConfig(boolean enable, boolean light, boolean production,
            Integer stackDepth, double [] thresholdArray, Boolean verboseMode) {
        synchronized (lock) {
            enabled = enable;
            lightMode = light;
            productionMode = production;

            // A null depth keeps the current access limit.
            if (null != stackDepth) {
                MO.setAccessLimit(stackDepth);
            }
            // Tracker set-up is skipped in light mode, where only point entries are pushed and
            // popped.
            if (!lightMode) {
                MO.initTracker();
            }
            // Kept by reference, so later changes to the caller's array change the overload
            // threshold too.
            thresholds = thresholdArray;

            // Only the first call starts the clock. getElapsedTime, the overload ratio and
            // getOverheadReport all measure from this moment.
            if (!started) {
               started = true;
               startTime = System.currentTimeMillis();
            }

            // A null argument leaves the earlier verbose value unchanged.
            if (null != verboseMode) {
               verbose = verboseMode;
            }

        }

    }



   /****************************************************************************
    *
    * Log record writer  instance is created here
    *
    */
    public static void spw(String s) {
        openLog(s);
    }

    /**
     * Each call replaces the previous writer with a new one and starts it on the given name.
     */
    private static void openLog(String name) {

        sessionLog = new ProWriter();
        sessionLog.startWriting(name);
    }

    /**
     *     Writes the .pro file through the repository.
     *
     *     @param fileName Name of the .pro file.
     *     @param nanoTime Current nano time, to time methods still open on a point stack; 0 leaves it unknown.
     *     @return the file's modification time, or -1 if it was not written
     */
    public static long writeProfile(String fileName, long nanoTime) {
        return writeProfileSync(fileName, nanoTime);
    }

    /**
     * Holding lock while writing keeps the profile consistent with tracker state, because every
     * hook updates the tracker under the same lock. The result comes straight from
     * Repository.writeProfile.
     */
    protected static long writeProfileSync(String fileName, long nanoTime) {
        synchronized (lock) {
            // The .pro file is written under lock, so it does not interleave with the hooks.
            return Repository.writeProfile(fileName, nanoTime);
        }
    }


    /*****************************************************************************
    *
    *  Passing a record to the ProWriter
    */
    public static void recordDuration(long offset) {
        recordDurationNow(offset);
    }

    /**
     * Does nothing until spw has created the writer.
     */
    private static void recordDurationNow(long offset) {
        if (null != sessionLog) {
            sessionLog.sendProMessage(offset);
        }
    }

    /****************************************************************************
    *
    * Records a race between two accesses in the report and in the log.
    */
    private static void reportRaceDetailed(AccessingMember mr1,
               Thread thread1, MO mo1, int line1, String rwx1,
               AccessingMember mr2,
               Thread thread2, MO mo2, int line2, String rwx2,
               LockRecord r1,
               LockRecord r2,
               TCS cs1, TCS cs2, String dna,
               String vals1, String vals2, Object sharedObject) {

       // Path for races that go straight into the report. The key is checked against the report's
       // own races, so a pair already recorded is dropped early. Parameter values get a "Parameter
       // N, ..." prefix, and the dna gains "?" plus shared codes when both trackers show a shared
       // volatile conflict. Both stack texts are built and queued, the race is appended and the
       // whole report is marshalled to logWriter, and the owning class is queued on jarCollector.
       List<Race> races = contentions.getRaces().getRace();

       String field1 = mr1.getName();
       String field2 = mr2.getName();

       List<Race.Thread> threads;

       // case 1: If the first field chain comes from a transient field,
       // use the transient field owner object to describe the new field chain

       boolean replaced = false;
       MO mo = mo1;
       int offset = line1;
       String fieldChainVals = null;

       // A non-null declaring method replaces mo1 in the key and in the thread entry. When it
       // differs from mo1, the offset becomes 0 and replaced makes the stack text start with that
       // method's name. When there is none, the lock record's label is kept as the field-chain
       // values, and addThreadEntry then writes the volatile details.
       MO mo_transient = mr1.getDeclaringClass();

       if (null == mo_transient) {
          fieldChainVals = r1.getLabel();
       } else {
          mo = mo_transient;
          if (mo_transient != mo1) {
             offset = 0;
             replaced = true;
          }
       }

       // case 2: If the second field chain comes from a transient field,
       // use the transient field owner object to describe the new field chain

       boolean replaced2 = false;
       MO moOther = mo2;
       int offsetOther = line2;
       String fieldChainValsOther = null;

       MO mo_transient2 = mr2.getDeclaringClass();

       if (null == mo_transient2) {
          fieldChainValsOther = r2.getLabel();
       } else {
          moOther = mo_transient2;
          if (mo_transient2 != mo2) {
             offsetOther = 0;
             replaced2 = true;
          }
       }

       // generate a race key and see if it has been reported before

       String key = buildRaceKeyPair(field1, field2, mo, offset, moOther, offsetOther);
       // buildRaceKeyPair sorts the fields and method hashes, so the same pair seen with the
       // threads the other way round yields the same key and is skipped here. findRace scans every
       // recorded race, so each check costs time proportional to the number of races.
       Race race_candidate = findRace(key, races);

       // if the race has been reported before, ignore it

       if (null != race_candidate){
           return;
       }

       // This race has not been reported before.  If there are matching field
       // values available, add them to the new race

       int index;

       String vals1new = null;

       // For field1 "obj:3" and vals1 "Foo@1a", vals1new becomes "Parameter 3, Foo@1a". A field
       // name without a colon gets no value text, even when vals1 is set.
       if (null != vals1) {
           index = field1.lastIndexOf(':');
           if (index != -1) {
               StringBuilder b = new StringBuilder();
               b.append("Parameter ");
               b.append(field1.substring(index+1));
               b.append(", ");
               b.append(vals1);
               vals1new = b.toString();
           }
       }

       String vals2new = null;

       if (null != vals2) {
           index = field2.lastIndexOf(':');
           if (index != -1) {
               StringBuilder b = new StringBuilder();
               b.append("Parameter ");
               b.append(field2.substring(index+1));
               b.append(", ");
               b.append(vals2);
               vals2new = b.toString();
           }
       }

       StringBuilder sb = new StringBuilder();

       // All three tests must hold. The suffix is "?" followed by every code from buildSharedDna,
       // or just "?" when that list is null.
       if (firstRecord.hasAccessors() && secondRecord.hasAccessors() && firstRecord.hasSharedVolatileConflict(secondRecord)) {
          //then must be an uncovered benign race
          sb.append("?");
          List<String> uncovered = RaceReportHandler.buildSharedDna(mo, moOther);

          if (null != uncovered) {
             for (String code : uncovered) {
                sb.append(code);
             }
          }
       }

       // if we've reached this point, the race is new.  Find the thread
       // stacks
       String xml;
       String stack1 = null;
       String stack2 = null;

       // Frames before index 5 are skipped. On the call chain here they are buildStackTrace, this
       // method, checkAccessPair, checkAccess and the hook, so the listing starts at the
       // application's frame.
       int leadin = 5;

       // Tokens are taken from raceCount without advancing it, so a race dropped for lack of a
       // stack consumes no token numbers.
       int token1 = raceCount+1;
       stack1 = buildStackTrace(token1, leadin, cs1, mo_transient, replaced, vals1new);

       if (stack1.isEmpty()) {
           // Error occurred, do not log entire race
           return;
       }

       int token2 = raceCount+2;
       stack2 = buildThreadStack(token2, cs2, thread2, mo_transient2, replaced2, vals2new);

       // buildThreadStack returns "" when the other thread has terminated or has no trace. The
       // race is then dropped entirely: nothing is queued, recorded or counted, and the pair may
       // be reported again by a later check.
       if (stack2.isEmpty()) {
           // Error occurred, do not log entire race
           return;
       }


       // add the records
       stackLog.enqueue(stack1);
       stackLog.enqueue(stack2);



       // Increment
       raceCount+=2;

       // add a race to the RolDump object

       Contentions.Races.Race race = factory.createContentionsRacesRace();
       race.setField(field1);
       race.setKey(key);

       String dna2 = dna + sb.toString();
       race.setDna(dna2);

       threads = race.getThread();

       addThreadEntry(thread1, mo, offset, rwx1, threads, token1, fieldChainVals);

       addThreadEntry(thread2, moOther, offsetOther, rwx2, threads, token2, fieldChainValsOther);

       // The complete report is marshalled again for every new race, so each record handed to
       // logWriter is a full snapshot. A marshalling failure is ignored and the race stays in
       // memory. When logWriter has no file path, nothing is written.
       synchronized (contentions) {
           races.add(race);
           if (null != logWriter.getFilePath()) {
               try {
                   xml = XmlMarshaller.write2String(contentions);
                   logWriter.addRecord(xml);
               } catch (Exception e) {
                 // Don't report this
               }
           }
       }

       // Wrapped weakly so the collector's queue does not hold the shared object strongly; a null
       // object is passed as null.
       WeakReference<Object> obj = (null == sharedObject) ? null : new WeakReference<Object>(sharedObject);

       jarCollector.enqueue(mo.getOwnerKlass().getClassName(), obj);

    }

    private static void reportRaceBasic(
              AccessingMember mr1,
              Thread thread1, MO mo1, int line1, String rwx1,
              AccessingMember mr2,
              Thread thread2, MO mo2, int line2, String rwx2,
              LockRecord r1,
              LockRecord r2,
              TCS cs1, TCS cs2, String dna,
              String vals1, String vals2) {

       // Same structure as reportRaceDetailed, with four differences: the dedup list comes from
       // raceStore, the dna suffix is "_U_" instead of "?" plus codes, the race is handed to
       // raceStore.addRace instead of the report, and nothing is sent to jarCollector.
       List<Race> races = raceStore.getRaces();

       String field1 = mr1.getName();
       String field2 = mr2.getName();

       List<Race.Thread> threads;

       // case 1: If the first field chain comes from a transient field,
       // use the transient field owner object to describe the new field chain

       boolean replaced = false;
       MO mo = mo1;
       int offset = line1;
       String fieldChainVals = null;

       MO mo_transient = mr1.getDeclaringClass();

       if (null == mo_transient) {
          fieldChainVals = r1.getLabel();
       } else {
          mo = mo_transient;
          if (mo_transient != mo1) {
             offset = 0;
             replaced = true;
          }
       }

       // case 2: If the second field chain comes from a transient field,
       // use the transient field owner object to describe the new field chain

       boolean replaced2 = false;
       MO moOther = mo2;
       int offsetOther = line2;
       String fieldChainValsOther = null;

       MO mo_transient2 = mr2.getDeclaringClass();

       if (null == mo_transient2) {
          fieldChainValsOther = r2.getLabel();
       } else {
          moOther = mo_transient2;
          if (mo_transient2 != mo2) {
             offsetOther = 0;
             replaced2 = true;
          }
       }

       // generate a race key and see if it has been reported before

       String key = buildRaceKeyPair(field1, field2, mo, offset, moOther, offsetOther);
       Race race_candidate = findRace(key, races);

       // if the race has been reported before, ignore it

       if (null != race_candidate){
           return;
       }

       // This race has not been reported before.  If there are matching field
       // values available, add them to the new race

       int index;

       String vals1new = null;

       if (null != vals1) {
           index = field1.lastIndexOf(':');
           if (index != -1) {
               StringBuilder b = new StringBuilder();
               b.append("Parameter ");
               b.append(field1.substring(index+1));
               b.append(", ");
               b.append(vals1);
               vals1new = b.toString();
           }
       }

       String vals2new = null;

       if (null != vals2) {
           index = field2.lastIndexOf(':');
           if (index != -1) {
               StringBuilder b = new StringBuilder();
               b.append("Parameter ");
               b.append(field2.substring(index+1));
               b.append(", ");
               b.append(vals2);
               vals2new = b.toString();
           }
       }

       // Stays empty unless one of the conflict tests below holds. For example, a dna of "e" with
       // a synchronized conflict on field1 becomes "e_U_".
       String uncovered = "";

       // hasSynchronizedConflict for the specific field is tried before hasSharedVolatileConflict.
       // Either one marks the race "_U_".
       if (firstRecord.hasSynchronizedConflict(secondRecord, field1)) {
          uncovered = "_U_";
       } else if (firstRecord.hasAccessors() && secondRecord.hasAccessors() && firstRecord.hasSharedVolatileConflict(secondRecord)) {
          uncovered = "_U_";
       }

       // if we've reached this point, the race is new.  Find the thread
       // stacks
       String stack1 = null;
       String stack2 = null;

       int leadin = 5;
       int token1 = raceCount+1;

       stack1 = buildStackTrace(token1, leadin, cs1, mo_transient, replaced, vals1new);

       if (stack1.isEmpty()) {
           // Error occurred, do not log entire race
           return;
       }

       int token2 = raceCount+2;
       stack2 = buildThreadStack(token2, cs2, thread2, mo_transient2, replaced2, vals2new);

       if (stack2.isEmpty()) {
           // Error occurred, do not log entire race
           return;
       }

       // add the records
       stackLog.enqueue(stack1);
       stackLog.enqueue(stack2);



       // Increment
       raceCount+=2;

       // add a race to the RolDump object

       Contentions.Races.Race race = factory.createContentionsRacesRace();
       race.setField(field1);
       race.setKey(key);

       String dna2 = dna + uncovered;
       race.setDna(dna2);

       threads = race.getThread();

       addThreadEntry(thread1, mo, offset, rwx1, threads, token1, fieldChainVals);

       addThreadEntry(thread2, moOther, offsetOther, rwx2, threads, token2, fieldChainValsOther);

       // Leaves writing to the store. This method never touches contentions or logWriter.
       raceStore.addRace(race);

    }

   /****************************************************************************
    *
    * import race records received from the store
    */
    static void addRaces(List<Race> raceRecords) {

       // add the records and write the whole report to disk
       synchronized (lock) {
          // lock is taken before contentions, the same order the hooks use when they report under
          // lock, so this path and the hook path acquire the two monitors in one order. The merged
          // report is then marshalled in full; failures are ignored.
          synchronized (contentions) {
             contentions.getRaces().getRace().addAll(raceRecords);
             if (null != logWriter.getFilePath()) {
                try {
                   String xml = XmlMarshaller.write2String(contentions);
                   logWriter.addRecord(xml);


                } catch (Exception e) {
                    // ignore
                }
             }

          }

       }

    }

    private static void reportSharedRaceDetailed(AccessingMember mr1, Thread thread1, Thread thread2,
    MO mo1, int line1, String rwx1, LockRecord r1, LockRecord r2,
    TCS cs1, TCS cs2, String fieldVals, String dna, Object sharedObject) {

       // Handles one member reached by two threads at the same location, so there is a single
       // field, method and line. The key repeats the method hash and the line to keep the
       // five-part shape. The leadin is 4 because this method is called directly from checkAccess,
       // with no checkAccessPair frame. Both thread entries use the same method, line and access
       // text.
       List<Race> races = contentions.getRaces().getRace();

       MO mo = mo1;
       int line = line1;
       String field1 = mr1.getName();
       MO mo_t = mr1.getDeclaringClass();

       boolean replaced = false;

       // When the member has a declaring method, it replaces mo1 for both threads. A differing
       // declaring method resets the line to 0 and marks the stacks as replaced.
       if (null != mo_t) {
           mo = mo_t;
           if (mo_t != mo1) {
               line = 0;
               replaced = true;
           }
       }

       // generate a race key and see if it has been reported before

       String key = buildRaceKey(field1, mo, line);
       // buildRaceKey("p:2", mo, 7) with hash string "h" gives "p:2,h,h,7,7". findRace compares it
       // against every race in the report.
       Race race_candidate = findRace(key, races);

       // if the race has been reported before, ignore it

       if (null != race_candidate){
           return;
       }

       // This race has not been reported before.  If there are matching field
       // values available, add them to the new race

       int index;

       String vals = null;

       if (null != fieldVals) {
           index = field1.lastIndexOf(':');
           if (index != -1) {
               StringBuilder b = new StringBuilder();
               b.append("Parameter ");
               b.append(field1.substring(index+1));
               b.append(", ");
               b.append(fieldVals);
               vals = b.toString();
           }
       }

       StringBuilder sb = new StringBuilder();

       // buildDna's result is iterated without a null check, so it must return a list here. The
       // suffix is "?" followed by its codes.
       if (firstRecord.hasAccessors() && firstRecord.hasSharedVolatileMember()) {
          //then must be an uncovered benign race
          sb.append("?");
          for (String code : RaceReportHandler.buildDna(mo)) {
            sb.append(code);
          }
       }

       // if we've reached this point, the race is new.  Find the thread
       // stacks
       String xml;
       String stack1 = null;
       String stack2 = null;
       List<Race.Thread> threads;

       // Frames 0 to 3 are buildStackTrace, this method, checkAccess and the hook, so index 4 is
       // the first application frame.
       int leadin = 4;
       int token1 = raceCount+1;

       stack1 = buildStackTrace(token1, leadin, cs1, mo_t, replaced, vals);

       if (stack1.isEmpty()) {
           // Error occurred, do not log entire race
           return;
       }

       int token2 = raceCount+2;
       // The second stack reuses the same declaring method, replaced flag and value text, because
       // both sides refer to the same member.
       stack2 = buildThreadStack(token2, cs2, thread2, mo_t, replaced, vals);

       if (stack2.isEmpty()) {
           // Error occurred, do not log entire race
           return;
       }
       // add the records
       stackLog.enqueue(stack1);
       stackLog.enqueue(stack2);

       // Increment
       raceCount+=2;


       // add a race to the RolDump object

       Contentions.Races.Race race = factory.createContentionsRacesRace();
       race.setField(field1);
       race.setKey(key);

       String dna2 = dna + sb.toString();
       race.setDna(dna2);

       threads = race.getThread();

       // With a declaring method, neither entry carries volatile values. Otherwise each thread's
       // entry gets the label of its own lock record, r1 for this thread and r2 for the other.
       if (null != mo_t) {
           addThreadEntry(thread1, mo, line, rwx1, threads, token1, null);
           addThreadEntry(thread2, mo, line, rwx1, threads, token2, null);
       } else {
           addThreadEntry(thread1, mo, line, rwx1, threads, token1, r1.getLabel());
           addThreadEntry(thread2, mo, line, rwx1, threads, token2, r2.getLabel());
       }

       synchronized (contentions) {
           races.add(race);
           //  write race record to disk
           if (null != logWriter.getFilePath()) {
               try {
                   xml = XmlMarshaller.write2String(contentions);
                   logWriter.addRecord(xml);
               } catch (Exception e) {

                 // Don't report this

               }
           }
       }

       WeakReference<Object> obj = (null == sharedObject) ? null : new WeakReference<Object>(sharedObject);

       jarCollector.enqueue(mo.getOwnerKlass().getClassName(), obj);

    }

    private static void reportSharedRaceBasic(AccessingMember mr1,
    Thread thread1, Thread thread2, MO mo1, int line1,
    String rwx1, LockRecord r1, LockRecord r2,
    TCS cs1, TCS cs2, String fieldVals, String dna) {

       // Basic counterpart of reportSharedRaceDetailed: dedups against raceStore, marks "_U_" when
       // a synchronized or shared volatile member is present, and hands the race to raceStore
       // instead of writing the report.
       List<Race> races = raceStore.getRaces();

       MO mo = mo1;
       int line = line1;
       String field1 = mr1.getName();
       MO mo_t = mr1.getDeclaringClass();

       boolean replaced = false;

       if (null != mo_t) {
           mo = mo_t;
           if (mo_t != mo1) {
               line = 0;
               replaced = true;
           }
       }

       // generate a race key and see if it has been reported before

       String key = buildRaceKey(field1, mo, line);
       Race race_candidate = findRace(key, races);

       // if the race has been reported before, ignore it

       if (null != race_candidate){
           return;
       }

       // This race has not been reported before.  If there are matching field
       // values available, add them to the new race

       int index;

       String vals = null;

       if (null != fieldVals) {
           index = field1.lastIndexOf(':');
           if (index != -1) {
               StringBuilder b = new StringBuilder();
               b.append("Parameter ");
               b.append(field1.substring(index+1));
               b.append(", ");
               b.append(fieldVals);
               vals = b.toString();
           }
       }

       // Stays empty unless one of the member tests below holds; the dna then gets "_U_" appended,
       // for example "C" becomes "C_U_".
       String uncovered = "";

       // hasSynchronizedMember is tried first. Either branch marks the race "_U_".
       if (firstRecord.hasSynchronizedMember()) {
          uncovered = "_U_";
       } else if (firstRecord.hasAccessors() && firstRecord.hasSharedVolatileMember()) {
          uncovered = "_U_";
       }

       // if we've reached this point, the race is new.  Find the thread
       // stacks

       String stack1 = null;
       String stack2 = null;
       List<Race.Thread> threads;

       int leadin = 4;
       int token1 = raceCount+1;

       stack1 = buildStackTrace(token1, leadin, cs1, mo_t, replaced, vals);

       if (stack1.isEmpty()) {
           // Error occurred, do not log entire race
           return;
       }

       int token2 = raceCount+2;
       stack2 = buildThreadStack(token2, cs2, thread2, mo_t, replaced, vals);

       if (stack2.isEmpty()) {
           // Error occurred, do not log entire race
           return;
       }
       // add the records
       stackLog.enqueue(stack1);
       stackLog.enqueue(stack2);

       // Increment
       raceCount+=2;


       // add a race to the RolDump object

       Contentions.Races.Race race = factory.createContentionsRacesRace();
       race.setField(field1);
       race.setKey(key);

       String dna2 = dna + uncovered;
       race.setDna(dna2);

       threads = race.getThread();

       if (null != mo_t) {
           addThreadEntry(thread1, mo, line, rwx1, threads, token1, null);
           addThreadEntry(thread2, mo, line, rwx1, threads, token2, null);
       } else {
           addThreadEntry(thread1, mo, line, rwx1, threads, token1, r1.getLabel());
           addThreadEntry(thread2, mo, line, rwx1, threads, token2, r2.getLabel());
       }
       raceStore.addRace(race);

    }

    /**
     * Builds one Thread element holding one Method holding one Seg, and appends it to the race's
     * thread list. The thread id is cast to int, so ids above Integer.MAX_VALUE wrap. The volatile
     * signature, values and owner field names are written only when value1 is non-null. The Seg
     * carries the access text, the offset and the stack token, which names the "token.cstk" text
     * queued for this thread.
     */
    private static void addThreadEntry(Thread t1, MO mo1,
    int line, String access, List<Race.Thread> threads, int token, String value1) {
        Contentions.Races.Race.Thread thread = factory.createContentionsRacesRaceThread();
        thread.setId((int)t1.getId());
        thread.setName(t1.getName());

        List<Contentions.Races.Race.Thread.Method> methods = thread.getMethod();

        // Set up Method object


        Contentions.Races.Race.Thread.Method  methodInfo = factory.createContentionsRacesRaceThreadMethod();
        methodInfo.setName(mo1.getMethodName());
        methodInfo.setSign(mo1.getMethodSignature());

        methodInfo.setOwner(mo1.getOwnerKlass().getClassName());

        if (value1 != null) {
           methodInfo.setVltlSig(mo1.getVolatileSignature());
           methodInfo.setVltlValues(value1);
           methodInfo.setOwnerVltlNames(mo1.getOwnerKlass().joinFieldNames());
        }

        // Seg
        List<Contentions.Races.Race.Thread.Method.Seg> segs = methodInfo.getSeg();
        Contentions.Races.Race.Thread.Method.Seg seg = factory.createContentionsRacesRaceThreadMethodSeg();
        seg.setFldAcc(access);
        seg.setOffset(line);
        seg.setCsIndex(token);
        segs.add(seg);


        // Add seg and methodInfo to the thread
        methods.add(methodInfo);

        // Add thread to the list

        threads.add(thread);

    }

    /**
     * Linear scan that returns the first race with an equal key. Races with a null key never
     * match, and a null result means the key is new.
     */
    private static Race findRace (String key, List<Race> races) {
        for(Race entry : races) {
           String foundKey = entry.getKey();
           if (null != foundKey && foundKey.equals(key)) {
                 return entry;
           }
        }

        return null;
    }

    /****************************************************************************
    * Compares two accesses to the same location and reports them as a race
    * when they can reach the same memory.
    ****************************************************************************/
    private static void checkAccessPair(AccessingMember member1, boolean member1implicit, AccessingMember member2, boolean member2implicit,
              Object owner1, Object owner2, Thread thread1, MO mo1, int line1,
              Thread thread2, MO mo2, int line2,
              Object referent1, Object referent2, LockRecord r1, LockRecord r2,
              TCS cs1, TCS cs2, Object value1, Object value2) {

       // Decides for one pair of members whether the two accesses can touch the same memory, and
       // picks the report path and result code. Static members race only on the same name.
       // Object-reference members are compared through the objects their paths lead to, and other
       // members through the parent objects that hold them. A match is reported in detail with a
       // dna text explaining how the memory is shared.
       FRWA flag1 = member1.getAccess();
       FRWA flag2 = member2.getAccess();

       // Two reads never conflict, so the pair is dropped without storing a code.
       if (flag1 == FRWA.READ && flag2 == FRWA.READ) {
          return;
       }

       String rwx1 = null;
       String rwx2 = null;

       // Skip the access when it is flagged as volatile or ignored
       if (member1.isVolatile() || member1.isFinalFlag()) {
          return;
       }

       // two writes from the same statement are not reported
       if ((flag1 == FRWA.WRITE) && (flag1 == flag2)) {
          // Two writes with the same non-zero index are treated as one statement. An index of 0
          // never suppresses the pair, so two writes that both carry 0 go on.
          int j1 = member1.getIndex();
          int j2 = member2.getIndex();
          if ((j1 != 0) && (j1 == j2)) {
             return;
          }
       }

       // A static field has no owner object, so no path or object comparison is needed once the
       // names match.
       if (member1.isStaticFlag()) {

          // A static field is one location, so only the same field on both sides can race.
          if (!member1.getName().equals(member2.getName())) {
             return;
          }

          // READWRITE maps to "RW" and WRITE to "W"; any other flag, including READ, maps to "R".
          // The same mapping is repeated for flag2 and in both branches below.
          if (flag1 == FRWA.READWRITE) {
             rwx1 = "RW";
          } else if (flag1 == FRWA.WRITE) {
             rwx1 = "W";
          } else {
             rwx1 = "R";
          }

          if (flag2 == FRWA.READWRITE) {
             rwx2 = "RW";
          } else if (flag2 == FRWA.WRITE) {
             rwx2 = "W";
          } else {
             rwx2 = "R";
          }

          String dna = "e";

          // The basic path is taken when the member is basic-only or either conflict test holds,
          // and it sets pendingReport. Otherwise the race is written in detail with owner1 as the
          // shared object. The dna is "e" in both cases.
          if (member1.isBasicOnly() || firstRecord.hasSynchronizedConflict(secondRecord, member1.getName()) || firstRecord.hasSharedVolatileConflict(secondRecord)) {
             reportRaceBasic (member1, thread1, mo1, line1, rwx1, member2, thread2, mo2, line2, rwx2, r1, r2, cs1, cs2, dna, null, null);
             pendingReport = true;
          } else {
             reportRaceDetailed(member1, thread1, mo1, line1, rwx1, member2, thread2, mo2, line2, rwx2, r1, r2, cs1, cs2, dna, null, null, owner1);
          }


          // An implicit side gives 8. Without one, a pending basic report returns early, leaving
          // reported unchanged so that reportSummary later stores 4 or reportCode. Otherwise 6.
          // pendingReport may also be left over from an earlier basic report that has not yet been
          // summarised.
          if (member1implicit || member2implicit) {
             reportCode = 8;
          } else if (pendingReport) {
             return;
          } else {
             reportCode = 6;
          }

          // Stores the code under the cache indexes current at this point and marks the pair as
          // settled.
          DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, reportCode);
          reported = true;
          return;

       }

       // An object-reference member gets a provisional code first: 3 when either side is implicit,
       // otherwise 1. If no sharing is found below, reported is still true, so reportSummary
       // stores that provisional code.
       if (true == member1.isObjectRef()) {

          if (false == reported) {

             if (member1implicit || member2implicit) {
                reportCode = 3;
             } else {
                reportCode = 1;
             }
             reported = true;
          }

          Object obj1;
          Object obj2;
          boolean caseA = false;
          // The dna starts "f", then "1," or "2," for this side and "!3," or "!4," for the other,
          // then the reason. For example, explicit paths "a.b" on both sides with the same owner
          // give "f2, a.b!4, a.b Same object ".
          StringBuilder sb = new StringBuilder ("f");
          int code = 0;

          if (member1implicit) {
             code = 1;
             // For an implicit access, the member's name is turned into a field path relative to
             // the referent's class. When the name does not start with that class name, the path
             // is null and getFieldPath returns null for obj1.
             String field1 = getRelativeField(referent1, member1.getName());
             obj1 = getFieldPath(referent1, field1);
             sb.append("1,");
             sb.append(" Memory is shared via reflection: ");
             sb.append(field1);
          } else {
             String path1 = member1.getPath();
             obj1 = getFieldPath(owner1, path1);
             sb.append("2,");
             sb.append(" ");
             sb.append(path1);
          }

          if (member2implicit) {
             code = 1;
             String field2 = getRelativeField(referent2, member2.getName());
             obj2 = getFieldPath(referent2, field2);
             sb.append("!3,");
             sb.append(" Memory is shared via reflection: ");
             sb.append(field2);
          } else {
             String path2 = member2.getPath();
             obj2 = getFieldPath(owner2, path2);
             sb.append("!4,");
             sb.append(" ");
             sb.append(path2);
          }

          // always report when the same root object

          if (owner1 != null) {
             // Owner comparisons run first, and the first match wins. The same owner, this owner
             // reached by the other side's path, or this owner passed as the other side's value
             // all count as shared.
             if (owner1 == owner2) {
                caseA = true;
                sb.append(" Same object ");
             } else if (owner1 == obj2) {
                caseA = true;
                sb.append(" Same object ");
                sb.append(SumUtil.toIdentityString(owner1));
             } else if (owner1 == value2) {
                caseA = true;
                sb.append(" sharing an object via parameter ");
             }
          }

          // Skipped once sharing is found, and skipped for members whose file name is in the
          // excluded list. Otherwise the object at this side's path is compared with the other
          // owner, the other value and the other side's object.
          if (!caseA) {
             if ((obj1 != null) && !isExcluded(member1)) {
                if (obj1 == owner2) {
                   caseA = true;
                   sb.append(" Same object ");
                   sb.append(SumUtil.toIdentityString(obj1));
                } else if (obj1 == value2) {
                   caseA = true;
                   sb.append(" sharing an object via parameter ");
                   sb.append(SumUtil.toIdentityString(obj1));
                } else if (obj1 == obj2) {
                   caseA = true;
                   sb.append(" Same field  ");
                   sb.append(SumUtil.toIdentityString(obj1));
                }
             }
          }

          // if the shared memory is referenced through the same parameter,
          // then report  possible race

          if (value1 != null) {

             // These value checks run even when sharing was already found, so the dna can carry a
             // second reason.
             if (value1 == value2) {
                caseA = true;
                sb.append(" same Object in parameters ");
             } else if (value1 == owner2) {
                caseA = true;
                sb.append(" sharing an object via parameter ");
                sb.append(SumUtil.toIdentityString(owner2));
             } else if (value1 == obj2) {
                caseA = true;
                sb.append(" sharing an object via parameter ");
             }

          }

          if (caseA) {
             String vals1 = null;
             String vals2 = null;

             if (flag1 == FRWA.READWRITE) {
                rwx1 = "RW";
             } else if (flag1 == FRWA.WRITE) {
                rwx1 = "W";
             } else {
                rwx1 = "R";
             }

             if (flag2 == FRWA.READWRITE) {
                rwx2 = "RW";
             } else if (flag2 == FRWA.WRITE) {
                rwx2 = "W";
             } else {
                rwx2 = "R";
             }

             if (null != value1) {
                vals1 = SumUtil.toIdentityString(value1);
             }
             if (null != value2) {
                vals2 = SumUtil.toIdentityString(value2);
             }

             reportRaceDetailed (member1, thread1, mo1, line1, rwx1,
                                 member2, thread2, mo2, line2, rwx2,
                                 r1, r2,
                                 cs1, cs2, sb.toString(),
                                 vals1, vals2, owner1);

             // code is 1 only when an implicit side was seen, so an implicit pair stores 9 and an
             // explicit one 7.
             reportCode = (code != 0) ? 9 : 7;
             reported = true;
             return;

          }
       } else {


          // For members that are not object references, sharing is judged by the parent object:
          // the object holding the last field of the path, not the field's value. The dna starts
          // "g" and carries the same side markers as the "f" text.
          StringBuilder sb = new StringBuilder ("g");

          Object obj1parent;
          Object obj2parent;

          boolean caseB = false;
          boolean sharedarg = false;

          if (member1implicit) {
             sharedarg = true;
             obj1parent = referent1;
             sb.append("1,");
             sb.append(" Memory is shared via reflection: ");
          } else {
              String path1 = member1.getPath();
              // For path "a.b.c", the parent is owner1.a.b; for a single-segment path it is owner1
              // itself.
              obj1parent = getFieldPathParent(owner1, path1);
              sb.append("2, ");
              sb.append(path1);
          }

          if (member2implicit) {
             sharedarg = true;
             obj2parent = referent2;
             sb.append("!3,");
             sb.append(" Memory is shared via reflection: ");
          } else {
              String path2 = member2.getPath();
              obj2parent = getFieldPathParent(owner2, path2);
              sb.append("!4, ");
              sb.append(path2);
          }


          // If this access is shared via parameter
          if (owner1 != null) {
             if (owner1 == owner2) {
                caseB = true;
                sb.append(" Same object ");
                sb.append(SumUtil.toIdentityString(owner1));
             } else if (owner1 == obj2parent) {
                caseB = true;
                sb.append(" Same object ");
                sb.append(SumUtil.toIdentityString(owner1));
             } else if (owner1 == value2) {
                caseB = true;
                sb.append(" sharing an object via parameter ");
                sb.append(SumUtil.toIdentityString(owner1));
             }
          }

          if  (!caseB) {
              if (obj1parent != null) {
                 if (obj1parent == owner2) {
                    caseB =  true;
                    sb.append(" Same object ");
                 } else if (obj1parent == value2) {
                    caseB =  true;
                    sb.append(" sharing an object via parameter ");
                 }
              }
          }


          // if the shared memory is referenced through the same parameter,
          // then report  possible race

          if (!caseB && (value1 != null)) {

             // Unlike the object branch, the value checks here run only when no earlier check
             // found sharing.
             if (value1 == value2) {
                caseB = true;
                sb.append(" parameters are equal ");
             } else if (value1 == owner2) {
                caseB = true;
                sb.append(" sharing an object via parameter ");
             } else if (value1 == obj2parent) {
                caseB = true;
                sb.append(" sharing an object via parameter ");
             }

          }


          if (caseB) {
             String vals1 = null;
             String vals2 = null;

             if (flag1 == FRWA.READWRITE) {
                rwx1 = "RW";
             } else if (flag1 == FRWA.WRITE) {
                rwx1 = "W";
             } else {
                rwx1 = "R";
             }

             if (flag2 == FRWA.READWRITE) {
                rwx2 = "RW";
             } else if (flag2 == FRWA.WRITE) {
                rwx2 = "W";
             } else {
                rwx2 = "R";
             }

             if (null != value1) {
                vals1 = SumUtil.toIdentityString(value1);
             }
             if (null != value2) {
                vals2 = SumUtil.toIdentityString(value2);
             }

             reportRaceDetailed (member1, thread1, mo1, line1, rwx1,
                                 member2, thread2, mo2, line2, rwx2,
                                 r1, r2,
                                 cs1, cs2, sb.toString(),
                                 vals1, vals2, owner1);
             // 8 when either side was implicit, otherwise 6. When no sharing was found, nothing is
             // set and reported keeps its earlier value.
             reportCode = sharedarg ? 8 : 6;
             reported = true;
          }

       }

    }

    /**
     * Converts the field name to dotted form and strips the parameter's class name and the
     * following separator. For class "com.x.Foo" and field "com/x/Foo.bar" the result is "bar". A
     * name outside that class gives null. The parameter must be non-null.
     */
    static String getRelativeField(Object parameter, String field) {

        String fieldExp = null;
        String pkg = parameter.getClass().getName();
        String f = field.replace('/', '.');

        if (f.startsWith(pkg)) {
            fieldExp = f.substring(pkg.length()+1);
        }

        return fieldExp;

    }


    /**
    *  checkAccess() compares all accesses from the current thread with all
    *  accesses from other threads on all accessed locations.
    *  Race reports are issued whenever a non-protected cross-thread access
    *  to the same location is found.
    */
    private static void checkAccess(int fieldId, Object target01, Thread thread01, Object owner01, MO mo01, int ofs01) {

       // Runs under lock from the hooks. Every other tracked thread is compared in one of three
       // ways: a reflective read (mr set) matches only the same field chain; two threads at the
       // same method and offset compare the members at that location; any other pair compares this
       // record's members with the other thread's record. Each comparison ends with a code in
       // DnsResultCache. Any exception disables instrumentation, and the finally block runs the
       // overload test.
       if (mo01 == null) {
           return;
       }

       if (overloaded) {
          return;
       }

       try {

          // The member map is keyed by offset. No entry means nothing is recorded for this offset,
          // so there is nothing to compare.
          MemberMap record01 = mo01.getAccessing().get(ofs01);

          if (null == record01) {
             return;
          }

          // With exactly one tracked thread there is no other stack to compare against.
          if (monitor.threadStacks.size() == 1) {
             return;
          }

          // Only the first check after sse can throw the test exception, because checkTestSpec
          // clears testSpec.
          if (null != testSpec) {
             checkTestSpec();
          }

          // Both trackers are cleared before each call, so the report methods never see a tracker
          // left over from an earlier location.
          firstRecord = null;
          secondRecord = null;

          firstRecord = record01.getRelations();

          LockRecord r01 = null;
          AccessingMember mr = null;
          WeakObjectLookup mo01Values = null;

          // cs01 is null for a thread with no tracked stack. In that case r01, mr and mo01Values
          // stay null, and the general path further down returns early at the cs01 check.
          TCS cs01 = monitor.threadStacks.get(thread01);
          // The top entry of this thread's stack supplies the weak lookup of values per name,
          // which the shared-value cases compare with the other thread's lookup.
          if (null != cs01) {
             r01 = cs01.peekTop();
             mo01Values = r01.getWeakLocks();
          }

          // fieldId is non-zero only when cRGF passes a field id for a reflective read. The
          // member resolved from the element map takes its access flag from the record's member
          // with the same id, and that changes the shared member object.
          if ((fieldId != 0) && (r01 != null)) {
             mr = r01.getLockMap().get(fieldId).getMember();
             mr.setAccess(record01.findMemberById(fieldId).getAccess());

          }

          // At the start of each iteration after the first, a comparison that left reported false
          // gets code 5. This happens only until the current thread itself has been passed in the
          // iteration.
          boolean firstThread = true;
          boolean sameThreadSeen = false;

          threadControl:
          for (Thread thread02 : monitor.threadStacks.keySet()) {

             if (!firstThread && !reported && !sameThreadSeen) {
                DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 5);
             }
             firstThread = false;

             // A thread is never compared with itself.
             if (thread01 == thread02) {
                sameThreadSeen = true;
                continue;

             }

             TCS cs = monitor.threadStacks.get(thread02);

             LockRecord r02 = cs.peekTop();
             // No top entry, or a marked one, means the other thread has nothing comparable at the
             // moment.
             if ((r02 == null) || (r02.isMarked())) {
                continue;
             }

             int ofs02 = r02.getDepth();

             if (ofs02 < 0) {
                continue;

             }

             MO mo02 = r02.getMethod();

             // Cleared for each other thread, so every comparison has to store its own result.
             reported = false;

             // ct is 0 when either location is new to the cache, otherwise the code stored earlier
             // for the pair. A code above 3 means the pair is already settled; for example, an
             // earlier 5 skips it, while an earlier 2 is checked again.
             int ct = checkOrderCode(mo01, ofs01, mo02, ofs02);

             if (ct > 3) {
                 reported = true;
                 continue;

             }

             Object target02 = r02.getRef();

             WeakObjectLookup mo02Values = r02.getWeakLocks();

             // Both threads are at the same method and offset, and this is not a reflective read.
             if ((mr == null) && (mo01 == mo02) && (ofs01 == ofs02)) {

                // Same receiver object on both sides; for static entries both are null. Each write
                // member of the location is then a candidate shared race.
                if (owner01 == target02) {

                   // A consistent tracker settles the pair as code 5 without looking at members.
                   if (firstRecord.isConsistent()) {
                      DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 5);
                      reported = true;
                      continue;
                   }

                   // Shared, volatile and final members are skipped, and only WRITE or READWRITE
                   // members are considered.
                   for (AccessingMember mr2 : record01.getMembers().values()) {

                      if (mr2.isShared() || mr2.isVolatile() || mr2.isFinalFlag()) {
                         continue;
                      }

                      FRWA flag = mr2.getAccess();
                      if ((flag != FRWA.READWRITE) && (flag != FRWA.WRITE)) {
                         continue;
                      }

                      String rwx;
                      StringBuilder b;

                      // Handle case B

                      if (null != mo01Values) {
                         // Case B: the value recorded under this member's name is the same object
                         // in both threads' lookups. The race is reported with dna "B", or
                         // "B_static" when there is no receiver, and code 7.
                         Object obj = mo01Values.find(mr2.getName());

                         if (null != obj) {
                            Object obj2 = (null != mo02Values) ? mo02Values.find(mr2.getName()) : null;
                            if ((null != obj2) && (obj == obj2)) {

                             rwx = ((flag == FRWA.READWRITE) ? "RW" : "W");
                             b = new StringBuilder ("B");
                             if (owner01 == null) {
                                b.append ("_static");
                             }
                             reportSharedRaceDetailed(mr2, thread01, thread02, mo01, ofs01, rwx, r01, r02, cs01, cs,
                                      SumUtil.toIdentityString(obj2), b.toString(), owner01);

                             DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 7);
                             reported = true;
                            }


                         }

                      }

                      // Without a receiver, only static members go on to case A.
                      if (owner01 == null) {
                         if (!mr2.isStaticFlag()) {
                            continue;
                         }
                      }

                      // Once a code above 3 is stored for the pair, the remaining members are not
                      // scanned.
                      if (DnsResultCache.getResult(DnsResultCache.forIndex, DnsResultCache.doIndex) > 3) {
                         break;
                      }

                      // A plain write with a non-zero member index is skipped; a read-write is
                      // always reported.
                      rwx = "RW";

                      if (flag == FRWA.WRITE) {
                         rwx = "W";
                         if (mr2.getIndex() != 0) {
                            continue;
                         }
                      }

                      // Handle case A

                      b = new StringBuilder ("A");
                      if (owner01 == null) {
                         b.append ("_static");
                      }

                      // The detailed report, with code 6, is made only when the member is not
                      // basic-only and the tracker has no synchronized or shared volatile member;
                      // the loop then stops. Otherwise the race goes to the store and the loop
                      // goes on.
                      if (!mr2.isBasicOnly() && !firstRecord.hasSynchronizedMember() && !firstRecord.hasSharedVolatileMember()) {
                         reportSharedRaceDetailed(mr2, thread01, thread02, mo01, ofs01,
                                                 rwx, r01, r02, cs01, cs, null, b.toString(), owner01);
                         DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 6);
                         reported = true;

                         break;
                      }

                      reportSharedRaceBasic(mr2, thread01, thread02, mo01, ofs01, rwx, r01, r02, cs01, cs, null, b.toString());

                   }

                   // Moves to the next thread whether or not a code was stored. A false reported
                   // is picked up by the code-5 check at the top of the loop.
                   continue;
                }

                // Different receivers at the same location: static members are reported directly
                // (case C), members with a recorded value are compared by identity (case D), and
                // all other members go through checkAccessPair with the member on both sides.
                for (AccessingMember mr2 : record01.getMembers().values()) {

                   if (mr2.isVolatile() || mr2.isFinalFlag()) {
                      continue;
                   }

                   FRWA flag = mr2.getAccess();
                   if ((flag != FRWA.READWRITE) && (flag != FRWA.WRITE)) {
                      continue;
                   }

                   String rwx;

                   // Compare conflict nodes (case C)

                   if (mr2.isStaticFlag()) {

                      // As in case A: stop once the pair is settled, skip plain writes with a
                      // non-zero index, report in detail with code 6 when no synchronized or
                      // shared volatile member exists, and otherwise send the race to the store.
                      if (DnsResultCache.getResult(DnsResultCache.forIndex, DnsResultCache.doIndex) > 3) {
                         break;
                      }

                      rwx = "RW";
                      if (flag == FRWA.WRITE) {
                         rwx = "W";
                         if (mr2.getIndex() != 0) {
                            continue;
                         }
                      }

                      String name = "C";
                      if (!mr2.isBasicOnly() && !firstRecord.hasSynchronizedMember() && !firstRecord.hasSharedVolatileMember()) {
                         reportSharedRaceDetailed (mr2, thread01, thread02,
                           mo01, ofs01, rwx, r01, r02, cs01, cs, null, name, owner01);
                         DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 6);
                         reported = true;

                         break;
                      }

                      // the race is kept for a later report
                      reportSharedRaceBasic (mr2, thread01, thread02,
                         mo01, ofs01, rwx, r01, r02, cs01, cs, null, name);

                      continue;
                   }

                   // Compare dependent nodes (case D)

                   if (null != mo01Values) {
                      // note: mo01Values and mo02Values will be null for JNI invocations

                      Object obj = mo01Values.find(mr2.getName());
                      // Equal objects stored under the member's name in both lookups are reported
                      // with dna "D", the object's identity text and code 7. A member that is
                      // absent or differs is left unreported.
                      if (null != obj) {
                         Object obj2 = (null != mo02Values) ? mo02Values.find(mr2.getName()) : null;
                         if ((null != obj2) && (obj == obj2)) {

                            rwx = ((flag == FRWA.READWRITE) ? "RW" : "W");

                            String name = "D";
                            reportSharedRaceDetailed (mr2, thread01, thread02,
                            mo01, ofs01, rwx, r01, r02, cs01, cs, SumUtil.toIdentityString(obj2), name, owner01);

                            DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 7);
                            reported = true;

                         }
                      }

                      // Whenever this thread has a value lookup, a member never reaches
                      // checkAccessPair in this loop, whether or not a shared value was found.
                      continue;
                   }

                   // The same member is passed as both sides, and neither side is marked implicit.
                   // The owners being compared are this thread's receiver and the other thread's
                   // target. Both sides are at this location, so its tracker is also the second.
                   secondRecord = firstRecord;
                   checkAccessPair(mr2, false, mr2, false, owner01, target02, thread01, mo01, ofs01,
                   thread02, mo02, ofs02, target01, null, r01, r02, cs01, cs, null, null);

                   // reportSummary(false) stores reportCode and clears pendingReport. When
                   // reported stayed false, nothing is stored here.
                   if (reported) {
                      reportSummary(false);
                   }

                }

                continue;

             }

             // General path: the other thread is at a different method or offset, or this is a
             // reflective read.
             MemberMap record02 = mo02.getAccessing().get(ofs02);

             // Nothing recorded at the other location, so the pair is settled as code 5.
             if (null == record02) {
                DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 5);
                reported = true;
                continue;

             }



             secondRecord = record02.getRelations();

             // Two consistent trackers settle the pair as 5 without comparing members.
             if (secondRecord.isConsistent() && firstRecord.isConsistent()) {
                 DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 5);
                 reported = true;
                 continue;

             }

             Iterator<AccessingMember> i = record02.getMembers().values().iterator();

             // Reflective read: the field's member is compared only with the first member of the
             // other record whose field chain has the same name.
             if (mr != null) {

                // only the first matching access of the other thread is compared
                while (i.hasNext()) {
                   AccessingMember mr2 = i.next();
                   AccessingMember mr3 = null;
                   PairRef ref3 = null;
                   boolean implicit02 = false;
                   String fieldChain02;

                   // Compare the root record
                   int guid2 = mr2.getAccessFlags();

                   // Access flags of 0 mean the member is used directly. Otherwise the flags are
                   // an id that is looked up in the other thread's lock map, and the referenced
                   // member and its referent stand in for it as an implicit access.
                   if (guid2 == 0) {
                      // no parent for the first access, use the absolute path
                      fieldChain02 = mr2.getName();

                   } else {
                      AmoOorElementMap refSet2 = r02.getLockMap();
                      if (null == refSet2) {
                          continue;
                      }

                      ref3 = refSet2.get(guid2);
                      if (ref3 == null) {
                          continue;
                      }

                      mr3 = ref3.getMember();

                      if (mr3 == null) {
                            continue;

                      }

                      implicit02 = true;
                      fieldChain02 = mr3.getName();
                   }

                   if ((fieldChain02 == null) ||
                      !mr.getName().equals(fieldChain02)) {
                      continue;

                   }

                   // Compared only while the pair is unsettled, meaning a stored code of 3 or
                   // less.
                   if (DnsResultCache.getResult(DnsResultCache.forIndex, DnsResultCache.doIndex) <= 3) {

                      AccessingMember mr4;
                      Object target02Child = null;

                      if (implicit02) {
                         // Copies the access flag onto the shared referenced member, so
                         // checkAccessPair sees the other side's actual read or write.
                         mr3.setAccess(mr2.getAccess());
                         mr4 = mr3;
                         target02Child = ref3.getReferent();
                      } else {
                         mr4 = mr2;
                      }

                      Object obj1 = (mo01Values == null) ? null : mo01Values.find(fieldChain02);
                      Object obj2 = (mo02Values == null) ? null : mo02Values.find(fieldChain02);
                      checkAccessPair(mr, true, mr4, implicit02, owner01, target02,
                         thread01, mo01, ofs01, thread02, mo02, ofs02, target01, target02Child,
                         r01, r02, cs01, cs, obj1, obj2);

                   }

                   // Stops at the first member whose chain name matches, whether or not it was
                   // compared.
                   break;

                }

                // Passing true makes an unreported pair store 2 rather than 5.
                reportSummary(true);
                continue threadControl;

             }

             if (cs01 == null) {
                return;

             }

             LockRecord top01 = cs01.peekTop();

             boolean allTargetFieldsChecked = false;
             // Labels that narrow the member loops. 48 compares all members, 67 keeps only this
             // side's object-reference members, and 78 keeps only the other side's explicit
             // object-reference members. They are set only when ct is 1 or 3, from which trackers
             // have reference access; for example, a reference access on this side only gives 67.
             int disabledType = 48;

             if ((ct == 1) || (ct == 3)) {
                boolean ref01 = firstRecord.hasRefAccess();
                boolean ref02 = secondRecord.hasRefAccess();

                if ((ref01 == true) && (ref02 == true)) {
                   disabledType = 48;

                } else if (ref01) {
                   disabledType = 67;

                } else if (ref02) {
                   disabledType = 78;

                }

             }

             // Each member of this thread's record is paired with members of the other record.
             // Only the first member with the same field name (its slot suffix aside) is compared,
             // because of the break after checkAccessPair.
             for (AccessingMember mr1 : record01.getMembers().values()) {

                if (mr1.isVolatile() || mr1.isFinalFlag()) {
                   continue;
                }

                if ((disabledType == 67) && !mr1.isObjectRef()) {
                   continue;

                }

                // A non-zero id is resolved through this thread's lock map into an implicit member
                // with its referent, and the real member's access flag is copied onto it. Reaching
                // this sets allTargetFieldsChecked, so an unreported pair stores 2 instead of 5.
                int guid1 = mr1.getAccessFlags();
                boolean implicit01 = false;
                String fieldChain01;
                String objectID01;
                AccessingMember mr3;
                Object targetChild01;

                // Compare the root record
                if (guid1 != 0) {
                   allTargetFieldsChecked = true;
                   AmoOorElementMap refSet1 = top01.getLockMap();
                   if (null == refSet1) {
                       continue;

                   }

                   PairRef ref1 = refSet1.get(guid1);
                   if (ref1 == null) {
                       continue;

                   }

                   AccessingMember refMr = ref1.getMember();

                   if (refMr == null) {
                      continue;

                   }

                   implicit01 = true;
                   fieldChain01 = refMr.getName();
                   objectID01 = refMr.getDisplayName();
                   refMr.setAccess(mr1.getAccess());
                   mr3 = refMr;
                   targetChild01 = ref1.getReferent();

                } else {
                   // no parent for the first access, use the absolute path
                   mr3 = mr1;
                   fieldChain01 = mr1.getName();
                   objectID01 = mr1.getDisplayName();
                   targetChild01 = null;
                }

                for (AccessingMember mr2 : record02.getMembers().values()) {

                   int guid2 = mr2.getAccessFlags();
                   boolean implicit02 = false;
                   String fieldChain02;
                   String objectID02;
                   AccessingMember mr4;
                   Object targetChild02;

                   if (guid2 != 0) {
                      allTargetFieldsChecked = true;
                      AmoOorElementMap refSet2 = r02.getLockMap();
                      if (null == refSet2) {
                          continue;

                      }

                      PairRef ref2 = refSet2.get(guid2);
                      if (ref2 == null) {
                          continue;

                      }

                      AccessingMember refMr = ref2.getMember();

                      if (refMr == null) {
                         continue;

                      }

                      implicit02 = true;
                      fieldChain02 = refMr.getName();
                      objectID02 = refMr.getDisplayName();
                      refMr.setAccess(mr2.getAccess());
                      mr4 = refMr;
                      targetChild02 = ref2.getReferent();

                   } else {
                      // With label 78, an explicit member of the other record that is not an
                      // object reference is skipped.
                      if ((disabledType == 78) && !mr2.isObjectRef()) {
                         continue;
                      }

                      fieldChain02 = mr2.getName();
                      objectID02 = mr2.getDisplayName();
                      mr4 = mr2;
                      targetChild02 = null;
                   }

                   // Members are paired by display name, not by field chain, and only the first
                   // match is compared.
                   if (objectID01.equals(objectID02)) {

                      if (DnsResultCache.getResult(DnsResultCache.forIndex, DnsResultCache.doIndex) > 3) {
                         break;

                      }

                      Object value01 = null;
                      Object value02 = null;

                      if (null != mo01Values) {
                          value01 = mo01Values.find(fieldChain01);
                      }

                      if (null != mo02Values) {
                         value02 = mo02Values.find(fieldChain02);
                      }

                      // For array members (signature starting "["), the values recorded for both
                      // chains must be the same object, and both null counts as the same;
                      // otherwise the pair is skipped.
                      if (mr3.getSignature().startsWith("[")) {
                         if (value01 != value02) {
                            continue;

                         }

                      }

                      checkAccessPair(mr3, implicit01, mr4, implicit02, owner01, target02, thread01, mo01, ofs01,
                        thread02, mo02, ofs02, targetChild01, targetChild02, r01, r02, cs01, cs, value01, value02);

                      break;

                   }

                }
             }

             // Settles this other thread's comparison. See reportSummary for how the flag and
             // reported map to codes.
             reportSummary(allTargetFieldsChecked);

          }

          // Covers the last thread in the iteration, which has no following iteration to apply the
          // code-5 fallback.
          if (!firstThread && !reported && !sameThreadSeen) {
             DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 5);
             reported = true;
          }

       } catch(Exception x) {

          // The test exception keeps its short message, and any other failure is recorded as its
          // full stack trace. The failure is written to .runstat, instrumentation is disabled
          // (which clears the tracker), and a message is sent. The exception is not rethrown, so
          // the hook returns normally to the application.
          String msg = x.getMessage();

          if (!"-test-".equals(msg)) {
              msg = SumUtil.stackTraceToString(x);
          }

          writeRunStat(msg);
          setEnabledInternal(false);
          sendBBMessage();


       } finally {

          // Ratio of hook time to run time. For example, 2500 ms of hook time over 10000 ms of run
          // time gives 0.25, which exceeds a thresholds[1] of 0.2 and sets overloaded. With a run
          // time of 0 the ratio is Infinity once any hook time is recorded, and NaN, which never
          // exceeds, when none is.
          if (productionMode) {

             long instrTime = System.currentTimeMillis();
             long runTime = instrTime - startTime;
             double instrMillis = instrumentMillis.longValue();
             double instrFrq = instrMillis / runTime;

             if (instrFrq > thresholds[1]) {
                overloaded = true;
                disableCount++;

                // Without a resume, the span is measured from the start of the run.
                if (0 == overloadStart) {
                    overloadStart = startTime;
                }

                overloadDuration = overloadDuration + (instrTime - overloadStart);

                // The watchdog's monitor must be held to call notify, so it is taken here while
                // lock is also held.
                synchronized (watchdog) {
                     watchdog.notify();
                }

             }

          }

       }

    }

    /** returns a string with the instrumentation overhead, the run mode
     *  and the startup time
    */
    public static String getOverheadReport (long baseline) {

       // Elapsed time runs from the first configure. For example, 500 ms of hook time over 20000
       // ms gives 0.025, plus 0.005 is 0.03, formatted as "3.00%" using the default locale.
       // Startup is startTime minus the caller's baseline, so the result reads like
       // "overhead=3.00%, test mode, startup 120 msec".
       long end = System.currentTimeMillis();
       long elapsed = end - startTime;
       double hsec = 0.005;
       double millis = instrumentMillis.doubleValue();
       double per =  (millis / elapsed) + hsec;
       per *= 100.0;

       String s1 = String.format("%.2f%s", per, "%");

       StringBuilder b = new StringBuilder ("overhead");
       b.append("=");
       b.append(s1);

       long startup = startTime - baseline;

       if  (productionMode) {
          b.append(", production mode");
       } else {
          b.append(", test mode");
       }

       b.append(", startup ");
       b.append(startup);
       b.append(" msec");

       return b.toString();
    }

    /**
     * Codes stored: reportCode when reported is true; otherwise 2 when result is true, 4 when
     * result is false and a basic report is pending, and 5 when neither holds. Afterwards reported
     * is always true and pendingReport always false.
     */
    private static void reportSummary(boolean result) {

       if (reported == false) {
          if (result == false) {
            if (pendingReport) {
                DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 4);
            } else {
                DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 5);
            }

          } else {
             DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, 2);
          }

       } else {
          DnsResultCache.putResult(DnsResultCache.forIndex, DnsResultCache.doIndex, reportCode);

       }

       reported = true;
       pendingReport = false;

    }

    /**
     * Registers both locations, this thread's as 1 and the other's as 2. Growth of
     * DnsResultCache.counter during a registration is taken to mean that location was new. Only
     * when neither is new is the stored result returned; otherwise the result is 0, so new pairs
     * are always compared.
     */
    static int checkOrderCode(MO mo01, int ofs01, MO mo02, int ofs02) {
       boolean anyNew = false;
       int code = 0;

       int c1 = DnsResultCache.counter;
       DnsResultCache.registerIndex(mo01, ofs01, 1);
       if (DnsResultCache.counter > c1) {
           anyNew = true;
       }

       c1 = DnsResultCache.counter;
       DnsResultCache.registerIndex(mo02, ofs02, 2);
       if (c1 < DnsResultCache.counter) {
           anyNew = true;
       }

       if (!anyNew) {
           code = DnsResultCache.getResult(DnsResultCache.forIndex, DnsResultCache.doIndex);
       }

       return code;
    }

    /****************************************************************************
    *
    * Called before the application acquires a lock.
    */
    public static void cBAL(Object target, Thread thread, Object thisVal, MO mo, int ofs) {

       // Only the full mode does work here; light mode and disabled do nothing.
       if (enabled) {

          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          synchronized(lock) {

             monitor.setEntryDetail(thread, ofs, target);

             // Only a positive offset leads to a check. The entry detail is updated either way.
             if (ofs > 0) {

                // The check is skipped only when the same thread as the last hook repeats a
                // target, method and offset already in the filter. Even then the hook's time is
                // added before returning.
                if (checkThreadSwitch(thread) && !shouldRecord(thisVal, mo, ofs)) {

                   long end1 = System.currentTimeMillis();
                   instrumentMillis.addAndGet(end1 - start);
                   return;
                }
                // fieldId 0 and a null target mean an ordinary access, not a reflective read.
                checkAccess(0, null, thread, thisVal, mo, ofs);
             }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
             return;

          }

       }

    }

    /****************************************************************************
    *
    * Called when the application releases a lock.
    */
    public static void cBRL(Object target, Thread thread, Object thisVal,MO mo, int ofs) {

       // Records the released lock on the thread's entry and never runs a check.
       if (enabled) {

          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          synchronized(lock) {

             monitor.setEntryData(thread, ofs, target);
             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);

          }

       }

    }

    /****************************************************************************
    *
    * Called before a call is made.
    */
    public static void cB (Thread thread, Object target, MO mo, int ofs) {

       // Unlike cBAL, this runs the check for every positive offset, with no thread-switch filter.
       if (enabled) {
          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();
          synchronized(lock) {

             monitor.setEntryValue(thread, ofs);

             if (ofs > 0) {
                checkAccess(0, null, thread, target, mo, ofs);
             }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       }

    }

    /****************************************************************************
    *
    * The function called immediately before a method returns.
    */
    public static void cE(Thread thread, Object target, MO mo, int ofs) {

       // A null transit value means no extra filtering. FALSE returns at once, and TRUE returns
       // when the tracker marks this thread as traced for the method. A true result from mo.exit
       // also returns early. These early returns add no hook time.
       if (enabled) {

          if (overloaded) {
             return;

          }

          if (null == mo) {
             return;

          }

          long start = System.currentTimeMillis();

          // Read before taking lock, so this filtering costs no lock contention.
          Boolean val = mo.getTransit();

          if (null != val) {
             if (val == Boolean.FALSE) {
                return;

             } else if (monitor.isTraced(thread, mo)) {
                return;

             }

          }

          // Returns before taking lock.
          if (mo.exit(thread)) {
             return;

          }

          synchronized(lock) {

             // The check runs only when the entry is not removed by removeIfDone. Before the
             // check, the thread id and method hash are passed to Repository, and any failure
             // there is ignored.
             if (!monitor.removeIfDone(mo, thread)) {

                try {
                   Repository.setTIdFqh(thread.getId(), mo.fullyQualifiedHash);
                } catch (Exception e) {
                   // ignore
                }

                if (checkThreadSwitch(thread) && !shouldRecord(target, mo, ofs)) {
                   long end = System.currentTimeMillis();
                   instrumentMillis.addAndGet(end - start);
                   return;

                }

                checkAccess(0, null, thread, target, mo, ofs);

             }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }


       } else if (lightMode) {
          // Light mode only pops the point entry pushed by cN, cNs, cS or cSs.
          if (null == mo) {
             return;
          }

          synchronized(lock) {

             monitor.popPointEntry(thread, mo);

          }

          return;

       }

    }

    /****************************************************************************
    *
    * The function called immediately before a method that is synchronized
    * returns.
    */
    public static void cEs(Thread thread, Object target, MO mo, int ofs) {

       // Same as cE except that mo.exitOrStop replaces the transit and exit filtering.
       if (enabled) {
          if (null == mo) {
             return;
          }

          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          // Returns before taking lock.
          if (mo.exitOrStop(thread)) {
             return;

          }

          synchronized(lock) {

             if (!monitor.removeIfDone(mo, thread)) {

                try {
                   Repository.setTIdFqh(thread.getId(), mo.fullyQualifiedHash);
                } catch (Exception e) {
                   // ignore
                }
                if (checkThreadSwitch(thread) && !shouldRecord(target, mo, ofs)) {
                   long end = System.currentTimeMillis();
                   instrumentMillis.addAndGet(end - start);
                   return;

                }

                checkAccess(0, null, thread, target, mo, ofs);
             }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);

          }

       } else if (lightMode) {

         if (null == mo) {
            return;

         }

         synchronized(lock) {

            monitor.popPointEntry(thread, mo);

         }

      }

    }

    /****************************************************************************
    *
    * The function called immediately before a method ends execution.
    */
    public static void cX(Thread thread, MO mo, int ofs) {

       // Full mode updates the exit detail on the tracker; light mode records a point exit.
       // Neither runs a check.
       if (enabled) {
          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();
          synchronized(lock) {

             monitor.updateExit(thread, mo, ofs);
             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       } else if (lightMode) {

         synchronized(lock) {

            monitor.recordPointExit(thread, mo);

         }
      }

    }

    /****************************************************************************
     * For monitoring of field reads done via reflection.
     *
     * @param thread the current thread
     * @param mo the calling method
     * @param target target object
     * @param field the field that is read
     * @param ofs field id
     */
    public static void cRGF(Thread thread, MO mo, Object target, Field field, int ofs) {

       // The field id is passed to checkAccess as fieldId, which makes checkAccess compare only
       // that field.
       if (enabled) {
          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();
          synchronized(lock) {

            // pushFieldEntry returns the record to check, or null to skip. The record's reference
            // and depth become the owner and offset, and the read target becomes the referent.
            LockRecord r01 = monitor.pushFieldEntry(thread, mo, field, ofs, target);

            if (r01 != null) {
                checkAccess(ofs, target, thread, r01.getRef(), mo, r01.getDepth());

             }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       }

    }


    /****************************************************************************
    *
    * Called for an instance call that has arguments passed.
    */
    public static void cNP (Thread thread, Object target, MO mo,
                              int ofs, Object... args) {


       // Runs the same transit and enter filtering as cN. It then records each non-null argument
       // under its parameter descriptor, pushes an entry holding a weak reference to the receiver,
       // and checks.
       if (enabled) {
          if (null == mo) {
             return;
          }


          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          Boolean transit = mo.getTransit();

          if (null != transit) {
             if (transit == Boolean.FALSE) {
                return;

          } else if (monitor.isTraced(thread, mo)) {

                 return;

             }

          }

          // return immediately if filtered

          if (mo.enter(thread)) {
             return;

          }

          // The index advances for null arguments too, so each value stays paired with its own
          // parameter descriptor. Any exception while building drops the whole lookup, and the
          // entry is pushed with null values, which turns off the shared-value cases for it.
          WeakObjectLookup values = new WeakObjectLookup();

          try {

             int i = 0;
             for (Object value : args) {
                if (null != value) {
                   values.put(mo.getParameterDesc(i), value);

          }

             i++;
          }


          } catch (Exception e) {
             values = null;

          }


          synchronized(lock) {

             // The receiver is held through a WeakReference, so the tracked stack does not by
             // itself keep the receiver reachable.
             monitor.pushEntry(thread, mo, new WeakReference(target), ofs, null, values);


             // The same rule as cBAL, written the other way round: check unless the same thread
             // repeats a triple already in the filter.
             if (!checkThreadSwitch(thread) || shouldRecord(target, mo, ofs)) {

                checkAccess(0, null, thread, target, mo, ofs);

             }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       }

    }

    /****************************************************************************
    *
    * Called for an instance call without arguments.
    */
    public static void cN(Thread thread, Object target, MO mo,
                                  int ofs) {

       // Like cNP but with no argument values. In light mode it counts an invocation and pushes a
       // point entry that cE or cEs later pops.
       if (enabled) {
          if (null == mo) {
             return;
          }


          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          Boolean transit = mo.getTransit();

          if (null != transit) {
             if (transit == Boolean.FALSE) {
                return;

          } else if (monitor.isTraced(thread, mo)) {

                 return;

             }

          }

          // return immediately if filtered

          if (mo.enter(thread)) {
             return;

          }

          synchronized(lock) {

             monitor.pushEntry(thread, mo, new WeakReference(target), ofs, null, null);


             if (!checkThreadSwitch(thread) || shouldRecord(target, mo, ofs)) {

             checkAccess(0, null, thread, target, mo, ofs);
         }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       } else if (lightMode) {

         // Point entries only; no tracker entry and no check.
         if (null == mo) {
            return;

         }

         synchronized(lock) {

            mo.incrementInvocations();

            monitor.pushPointEntry(thread, mo);

         }

      }

    }

    /****************************************************************************
    *
    * Called for a synchronized instance call that has arguments passed.
    */
    public static void cNPs (Thread thread, Object target,
                                  MO mo, int ofs, Object... args) {


       // Synchronized form of cNP: mo.enterOrStop takes the place of the transit and enter
       // filtering. There is no light-mode branch.
       if (enabled) {
          if (null == mo) {
             return;
          }

          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          // Returns before taking lock and before the argument values are collected.
          if (mo.enterOrStop(thread)) {
             return;

          }

          WeakObjectLookup values = new WeakObjectLookup();

          int i;
          try {

             i = 0;
             for (Object value : args) {
                if (null != value) {
                   values.put(mo.getParameterDesc(i), value);

          }

             i++;
          }

          } catch (Exception e) {
             values = null;

          }

          synchronized(lock) {

             monitor.pushEntry(thread, mo, new WeakReference(target), ofs, null, values);

             if (!checkThreadSwitch(thread) || shouldRecord(target, mo, ofs)) {
             checkAccess(0, null, thread, target, mo, ofs);

             }
             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       }

    }


    /****************************************************************************
    *
    * Called for a synchronized instance call without arguments.
    */
    public static void cNs(Thread thread, Object target, MO mo,
                                  int ofs) {

       // Synchronized form of cN, filtered by mo.enterOrStop. Its light-mode branch counts
       // invocations and pushes a point entry.
       if (enabled) {
          if (null == mo) {
             return;
          }

          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          if (mo.enterOrStop(thread)) {
             return;

          }

          synchronized(lock) {

             monitor.pushEntry(thread, mo, new WeakReference(target), ofs, null, null);

             if (!checkThreadSwitch(thread) || shouldRecord(target, mo, ofs)) {
             checkAccess(0, null, thread, target, mo, ofs);

             }
             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       } else if (lightMode) {

         if (null == mo) {
            return;

         }

         synchronized(lock) {

            mo.incrementInvocations();

            monitor.pushPointEntry(thread, mo);

         }

      }

   }

    /****************************************************************************
    *
    * Called for a static call without arguments.
    */
    public static void cS(Thread thread, Object target,
                                    MO mo, int ofs) {

       // Static call: the entry is pushed with no receiver reference, but target is still passed
       // to the filter and to checkAccess as the owner.
       if (enabled) {
          if (null == mo) {
             return;
          }

          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          Boolean transit = mo.getTransit();

          if (null != transit) {
             if (transit == Boolean.FALSE) {
                return;
             } else if (monitor.isTraced(thread, mo)) {
                return;
             }
          }

          // return immediately if filtered

          if (mo.enter(thread)) {
             return;
          }

          synchronized(lock) {

             // A null receiver reference marks this as a static entry.
             monitor.pushEntry(thread, mo, null, ofs, null, null);

             if (!checkThreadSwitch(thread) || shouldRecord(target, mo, ofs)) {

                checkAccess(0, null, thread, target, mo, ofs);

             }
             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       } else if (lightMode) {

         if (null == mo) {
            return;
         }

         synchronized(lock) {

            mo.incrementInvocations();

            monitor.pushPointEntry(thread, mo);

         }

      }

    }

    /****************************************************************************
    *
    * Called for a synchronized static call that has arguments passed.
    */
    public static void cSPs(Thread thread, Object target,
                                    MO mo, int ofs, Object... args) {

       // Synchronized static call with arguments: filtered by mo.enterOrStop, with argument values
       // collected as in cNP and no receiver reference.
       if (enabled) {
          if (null == mo) {
             return;
          }

          if (overloaded) {
             return;
          }

          long start = System.currentTimeMillis();

          if (mo.enterOrStop(thread)) {
             return;
          }

          WeakObjectLookup values = new WeakObjectLookup();

          try {

             int i = 0;
             for (Object value : args) {
                if (null != value) {
                   values.put(mo.getParameterDesc(i), value);
                }

                i++;
             }

          } catch (Exception e) {
             values = null;
          }

          synchronized(lock) {

             monitor.pushEntry(thread, mo, null, ofs, null, values);

             if (!checkThreadSwitch(thread) || shouldRecord(target, mo, ofs)) {
                checkAccess(0, null, thread, target, mo, ofs);
             }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       }

    }

    /****************************************************************************
    *
    * Called for a synchronized static call without arguments.
    */
    public static void cSs(Thread thread, Object target,
                                        MO mo, int ofs) {

       // Synchronized static call without arguments, filtered by mo.enterOrStop. Light mode counts
       // invocations and pushes a point entry.
       if (enabled) {
          if (null == mo) {
             return;
          }

          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          if (mo.enterOrStop(thread)) {
             return;

          }

          synchronized(lock) {

             monitor.pushEntry(thread, mo, null, ofs, null, null);

             if (!checkThreadSwitch(thread) || shouldRecord(target, mo, ofs)) {

                checkAccess(0, null, thread, target, mo, ofs);
            }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       } else if (lightMode) {

          if (null == mo) {
              return;
          }

          synchronized(lock) {

              mo.incrementInvocations();

              monitor.pushPointEntry(thread, mo);

           }
       }

    }

    /****************************************************************************
    *
    * Called for a static call that has arguments passed.
    */
    public static void cSP(Thread thread, Object target,
                                                MO mo, int ofs, Object... args) {

       // Static call with arguments, with the same transit and enter filtering as cS and the
       // argument values collected as in cNP.
       if (enabled) {
          if (null == mo) {
             return;
          }

          if (overloaded) {
             return;

          }

          long start = System.currentTimeMillis();

          Boolean transit = mo.getTransit();

          if (null != transit) {
             if (transit == Boolean.FALSE) {
                return;

          } else if (monitor.isTraced(thread, mo)) {

                 return;

             }

          }

          // return immediately if filtered

          if (mo.enter(thread)) {
             return;

          }

          WeakObjectLookup values = new WeakObjectLookup();

          try {

             int i = 0;
             for (Object value : args) {
                if (null != value) {
                   values.put(mo.getParameterDesc(i), value);

          }

                i++;
             }

          } catch (Exception e) {
             values = null;

          }

          synchronized(lock) {

             monitor.pushEntry(thread, mo, null, ofs, null, values);

             if (!checkThreadSwitch(thread) || shouldRecord(target, mo, ofs)) {

                checkAccess(0, null, thread, target, mo, ofs);

             }

             long end = System.currentTimeMillis();
             instrumentMillis.addAndGet(end - start);
          }

       }

    }

    /****************************************************************************
    *
    * finds an object value using reflection and qualified field name.
    */
     private static Object getFieldPath (Object target, String path) {
        // getFieldPath follows a dotted path by reflection. "a.b" returns target.a.b. At each
        // segment it tries the declared field of the runtime class, then of each superclass. It
        // returns null when the path is null, a segment is missing or an intermediate value is
        // null.
        if ((null == target) || (null == path)) {
           return null;

        }

        Object traceObject = target;

        String [] levels = path.split("\\.");

        Field field = null;

        for (int i = 0;i < levels.length; i++) {

           if (null == traceObject) {
              return null;

           }

           Class clazz = traceObject.getClass();
           try {
              // A lookup or access failure on the runtime class falls through to the superclass
              // search. A field found there but failing on get also moves on to the next
              // superclass.
              field = clazz.getDeclaredField(levels[i]);
              field.setAccessible(true);
              traceObject = field.get(traceObject);
              continue;

           } catch (Exception e) {
              // ignore

           }

           Class parent =  clazz.getSuperclass();

           while (parent != null) {
              try {
                 field = parent.getDeclaredField(levels[i]);
                 field.setAccessible(true);
                 traceObject = field.get(traceObject);
                 break;

              } catch (Exception e) {
                 parent = parent.getSuperclass();
                 continue;

              }
           }

           // A null parent means no class in the chain yielded the segment, so the whole path
           // resolves to null.
           if (parent == null) {
              return null;

           } else {
              continue;
           }
        }

        return traceObject;

     }

     /****************************************************************************
    *
    * finds the parent object of a qualified field name using reflection.
    */
   private static Object getFieldPathParent (Object target, String path) {

      // Follows all segments but the last, so "a.b.c" yields target.a.b and a single-segment path
      // yields target itself. The path must be non-null, because it is split without a check.
      if (null == target) {
         return null;

      }

      Object traceObject = target;
      String [] levels = path.split("\\.");

      Field field = null;

      for (int i = 0;i < levels.length - 1; i++) {
        if (null == traceObject) {
           return null;

        }
        Class clazz = traceObject.getClass();
        try {
           field = clazz.getDeclaredField(levels[i]);
           field.setAccessible(true);

           traceObject = field.get(traceObject);
           continue;

        } catch (Exception e) {
           // ignore
        }

        Class parent =  clazz.getSuperclass();
        while (parent != null) {
           try {
              field = parent.getDeclaredField(levels[i]);
              field.setAccessible(true);
              traceObject = field.get(traceObject);
              break;

           } catch (Exception e) {
              parent = parent.getSuperclass();

           }

        }

        if (null == parent) {
           return null;

        }
      }

      return traceObject;

   }

    /****************************************************************************
    *
    * Build race record for a thread stack
    */
    private static String buildStackTrace(int token, int leadin, TCS cs, MO mo, boolean replaced, String value) {

       // Lists this thread's stack from the leadin frame onward. Output starts "token.cstk!",
       // optionally followed by a line for the declaring method. Listing begins at the first frame
       // whose text starts with the dotted class and method of the topmost tracked entry. Each
       // frame matched to a tracked entry gets the receiver's identity hash and the lock log, and
       // every frame after the first match is listed.
       MO frameMo = null;
       String framePrefix = null;
       String mo_tail = null;
       LockRecord r = null;
       Object target;

       // The trace is taken here, inside the reporting call chain, which is why the leadin skips
       // this class's own frames.
       StackTraceElement [] contextStack = new Throwable().fillInStackTrace().getStackTrace();
       StringBuilder b = new StringBuilder();

       b.append (String.valueOf(token));
       b.append(".cstk");
       b.append("!");

       // j walks the tracked entries from the top down. For an owner "Lcom/x/Foo;" and method
       // "run", the prefix becomes "com.x.Foo.run": the first character is dropped and ';' and '/'
       // become '.'. An empty stack leaves the prefix null, so no frame matches and only the
       // header is returned.
       int j = cs.size()-1;
       if (j >= 0) {
           r = cs.get(j);
           frameMo = r.getMethod();
           framePrefix = frameMo.getOwnerKlass().getClassName() + frameMo.getMethodName();
           mo_tail = framePrefix.substring(1);
           framePrefix = mo_tail.replaceAll("[;/]", ".");

           // The declaring method is listed first. When it belongs to the same class as the top
           // entry and that entry has a receiver, "(null:-1)" and the receiver's hash follow.
           if (replaced) {
              mo_tail = mo.getOwnerKlass().getClassName() + mo.getMethodName();
              mo_tail = mo_tail.substring(1);
              b.append(mo_tail.replaceAll("[;/]", "."));

              target = r.getRef();
              if ((null != target) && (mo.getOwnerKlass().equals(frameMo.getOwnerKlass())))  {
                 b.append("(null:-1)");
                 b.append(SumUtil.identityHashHex(target));

              }

              b.append(lineSeparator);
           }
       }

       boolean found = false;
       boolean extracted = false;
       StringBuilder b2 = new StringBuilder();

       // The frames before leadin belong to the reporting methods and the hook.
       for (int i = leadin; i < contextStack.length; i++) {

          StackTraceElement ste = contextStack[i];
          b2.append(ste.getClassName()).append(".");
          b2.append(ste.getMethodName()).append("(");
          b2.append(ste.getFileName()).append(":");
          b2.append(ste.getLineNumber()).append(")");

          // Frame text has the form "class.method(file:line)", so the prefix matches on class and
          // method.
          if ((null != framePrefix) && b2.toString().startsWith(framePrefix)) {
             String key;
             String vltNames;
             found = true;
             target = r.getRef();
             vltNames = r.getLockLog();
                    // A synchronized method gets "{key}" naming its monitor: the receiver's hash,
                    // or for a static method the owner name without its first and last characters
                    // ("Lcom/x/Foo;" gives "com/x/Foo"). The lock log, if any, follows after "`".
                    // Other methods get the receiver hash and "{locklog}".
                    if (frameMo.getIsSynchronized()) {
                       if (null != target) {
                          key = SumUtil.identityHashHex(target);
                          b2.append(key);
                       } else {
                          key = frameMo.getOwnerKlass().getClassName();
                          key = key.substring(1, key.length() - 1);
                       }
                       b2.append("{");
                       b2.append(key);
                       if (null != vltNames) {
                          b2.append("`");
                          b2.append(vltNames);
                       }
                       b2.append("}");

                    } else {
                       if (null != target) {
                          b2.append(SumUtil.identityHashHex(target));
                       }
                       if (null != vltNames) {
                          b2.append("{").append(vltNames).append("}");
                       }
                    }

              // The value text is attached only to the first matched frame, for example
              // "+Parameter 3, Foo@1a-".
              if ((null != value) && (!extracted)) {
                 b2.append("+").append(value).append("-");
                 extracted = true;

              }

              // Moves to the next tracked entry down. Once the entries run out, later frames are
              // still listed but are no longer decorated.
              if (--j >= 0) {
                // More stack elements to process?
                r = cs.get(j);
                frameMo = r.getMethod();
                framePrefix = frameMo.getOwnerKlass().getClassName() + frameMo.getMethodName();
                mo_tail = framePrefix.substring(1);
                framePrefix = mo_tail.replaceAll("[;/]", ".");
              } else {
                framePrefix = null;
              }
          }
          if (found) {
             b.append(b2.toString());
             b.append(lineSeparator);
          }
          b2.delete(0, b2.length());
       }

       return b.toString();
    }

    /****************************************************************************
    *
    * Build stack trace for another thread
    */
    private static String buildThreadStack(int token, TCS cs, Thread t, MO mo, boolean replaced, String value) {

       // Same format as buildStackTrace, but for another thread. Its frames come from
       // Thread.getAllStackTraces at the moment of reporting, with no frames skipped. A terminated
       // thread, or one with no trace, gives "" and an error log entry, which makes the caller
       // drop the race.
       MO frameMo = null;
       String framePrefix = null;
       String mo_tail = null;
       LockRecord r = null;
       Object target;

       String key;
       String vltNames;

       // Checked before the trace is fetched, so no stack snapshot is taken for a thread that has
       // already ended.
       if (t.getState() == Thread.State.TERMINATED) {
          RaceLogger.logToCurrentWriter('E', className, "pNCS", "cannot get call stack for thread " + t.getName() + " since it is Terminated");
          return "";
       }

       StringBuilder b = new StringBuilder();

       b.append (String.valueOf(token));
       b.append(".cstk");
       b.append("!");
       // getAllStackTraces captures every live thread, so this is a snapshot taken during the
       // report rather than at the time of the access.
       StackTraceElement [] contextStack = Thread.getAllStackTraces().get(t);
       if (contextStack == null) {
           RaceLogger.logToCurrentWriter('E', className, "pNCS", "failed to get sta for thread " + t.getName());
           return "";
       }

       int j = cs.size()-1;
       if (j >= 0) {
           r = cs.get(j);
           frameMo = r.getMethod();
           framePrefix = frameMo.getOwnerKlass().getClassName() + frameMo.getMethodName();
           mo_tail = framePrefix.substring(1);
           framePrefix = mo_tail.replaceAll("[;/]", ".");

           if (replaced) {
              mo_tail = mo.getOwnerKlass().getClassName() + mo.getMethodName();
              mo_tail = mo_tail.substring(1);
              b.append(mo_tail.replaceAll("[;/]", "."));

              target = r.getRef();
              if ((null != target) && (mo.getOwnerKlass().equals(frameMo.getOwnerKlass())))  {
                 b.append("(null:-1)");
                 b.append(SumUtil.identityHashHex(target));

              }

              b.append(lineSeparator);
           }
       }

       boolean found = false;
       boolean extracted = false;
       StringBuilder b2 = new StringBuilder();

       // Starts at frame 0, because the other thread's trace contains no frames from this
       // reporting call.
       for (int i = 0; i < contextStack.length; i++) {

          StackTraceElement ste = contextStack[i];
          b2.append(ste.getClassName()).append(".");
          b2.append(ste.getMethodName()).append("(");
          b2.append(ste.getFileName()).append(":");
          b2.append(ste.getLineNumber()).append(")");

          if ((null != framePrefix) && b2.toString().startsWith(framePrefix)) {
             found = true;

             target = r.getRef();
             vltNames = r.getLockLog();

                    if (frameMo.getIsSynchronized()) {
                       if (null != target) {
                          key = SumUtil.identityHashHex(target);
                          b2.append(key);
                       } else {
                          key = frameMo.getOwnerKlass().getClassName();
                          key = key.substring(1, key.length() - 1);
                       }
                       b2.append("{");
                       b2.append(key);
                       if (null != vltNames) {
                          b2.append("`");
                          b2.append(vltNames);
                       }
                       b2.append("}");

                    } else {
                       if (null != target) {
                          b2.append(SumUtil.identityHashHex(target));
                       }
                       if (null != vltNames) {
                          b2.append("{").append(vltNames).append("}");
                       }
                    }

              if ((null != value) && (!extracted)) {
                 b2.append("+").append(value).append("-");
                 extracted = true;

              }

              if (--j >= 0) {
                // More stack elements to process?
                r = cs.get(j);
                frameMo = r.getMethod();
                framePrefix = frameMo.getOwnerKlass().getClassName() + frameMo.getMethodName();
                mo_tail = framePrefix.substring(1);
                framePrefix = mo_tail.replaceAll("[;/]", ".");
              } else {
                framePrefix = null;
              }
          }
          if (found) {
             b.append(b2.toString());
             b.append(lineSeparator);
          }
          b2.delete(0, b2.length());
       }

       return b.toString();
    }

    /**
     * Single-member key in the same five-part shape as the pair key, with the method hash string
     * and the line each written twice.
     */
    private static String buildRaceKey (String field1, MO mo1, int line1) {
       StringBuilder b = new StringBuilder(field1);

       b.append(",");

       String a = mo1.getFullyQualifiedHashString();

       b.append(a);
       b.append(",");
       b.append(a);
       b.append(",");

       String b2 = String.valueOf(line1);

       b.append(b2);
       b.append(",");
       b.append(b2);

       return b.toString();
    }


    /**
     * The key is independent of which thread is first for fields and MO hashes, because both pairs
     * are sorted, but lines keep call order. Example: equal fields "f", hashes 20 and 10, lines 5
     * and 9 give "f,10,20,5,9". For fields "p:3" and "p:1" the field part becomes "p:1,3"; fields
     * that differ before the colon, e.g. "q:1" and "p", are both kept, sorted: "p,q:1".
     */
    private static String buildRaceKeyPair(String field1, String field2,
           MO mo1, int line1, MO mo2, int line2) {
       StringBuilder b = new StringBuilder();
       int [] a = new int[2];

       // set field(s)
       if (field1.equals(field2)) {
          b.append(field1);
       } else if (!field1.substring(0, field1.indexOf(":")+1).equals(field2.substring(0, field2.indexOf(":")+1))) {
          b.append((field1.compareTo(field2) < 0) ? field1 + "," + field2 : field2 + "," + field1);
       } else  {

           // parse the leading index to isolate parameter number and the path
           int index = field1.indexOf(":");

           String prefix = field1.substring(0,index+1);
           b.append(prefix);

           // adjust index for first field string
           String access1 = field1.substring(index+1);

           // adjust index for second field string
           String access2 = field2.substring(index+1);

           // Reaching this branch requires the text after the first colon of both fields to be
           // decimal integers, for example "p:3" and "p:1", which give "p:1,3".
           a[0] = Integer.valueOf(access1);
           a[1] = Integer.valueOf(access2);

           Arrays.sort(a);
           b.append(a[0]);
           b.append(",");
           b.append(a[1]);
       }

       // set method
       b.append(",");
       a[0] = mo1.getFullyQualifiedHash();
       a[1] = mo2.getFullyQualifiedHash();

       Arrays.sort(a);
       b.append(a[0]);
       b.append(",");
       b.append(a[1]);

       // set lines, each in the place of its method
       boolean inOrder = (mo1.getFullyQualifiedHash() == a[0]);
       b.append(",");
       b.append(String.valueOf(inOrder ? line1 : line2));
       b.append(",");
       b.append(String.valueOf(inOrder ? line2 : line1));

       return b.toString();

    }

    /**
     * Returns true only when the same thread as the previous call enters again. A first call or a
     * switch stores the thread, clears the filter and returns false. Because the hooks call
     * shouldRecord only after a true result, a thread's first call after a switch checks without
     * touching the filter. Its second call with the same triple adds it and checks, and from the
     * third call on it is skipped.
     */
    private static boolean checkThreadSwitch(Thread thread) {

       if (null == lastThread) {
           lastThread = new WeakReference<>(thread);
           recordFilter.clear();
           return false;
       }

       // A collected thread makes get() return null, so the call counts as a switch.
       if (thread.equals(lastThread.get())) {
           return true;
       }

       lastThread = new WeakReference<>(thread);
       recordFilter.clear();

       return false;
    }

    /**
     * Appends one line of the form "BB_reason=<timestamp> Switched to BB due to: <err>" to
     * .runstat in the project directory. Any failure is logged and not thrown, because this runs
     * inside checkAccess's error handler.
     */
    private static void writeRunStat(String err) {

       try {
          if (null == projectPath) {
             RaceLogger.logToCurrentWriter('E', className, "aRSF", "failed to write to .runstat file since project not set yet. [" + err + "]");
             return;
          }

          String path = projectPath + File.separator + ".runstat";
          StringBuilder b = new StringBuilder ("BB_reason");
          b.append("=");
          b.append(TimeStamp.now());
          b.append(" Switched to BB due to: ");
          b.append(err);
          b.append(lineSeparator);

          // The FileWriter is opened in append mode, so earlier lines are kept.
          BufferedWriter writer = new BufferedWriter(new FileWriter(path, true));
          writer.write(b.toString());
          writer.close();

       } catch (Exception e) {
          RaceLogger.logToCurrentWriter('E', className, "aRSF", "failed to update .runstat file : " + e.getMessage());
       }

    }

    /**
     * Sends "Project BB=<projectPath>" through RaceLogger's writer when one exists. A send failure
     * goes to standard error.
     */
    private static void sendBBMessage() {

        try {
            StateStore tcp = RaceLogger.getWriter();
            if (null != tcp) {
                tcp.send(new NetworkMessage("Project BB=" + projectPath));
            }
         } catch (Exception e2) {
            System.err.println("Failed to send bb message for project: " + projectPath + ":  " + e2.toString());
         }
    }

    protected static boolean isProductionMode() {

       return productionMode;
    }

    /**
     * True when the triple was not yet in the filter and has now been added, so the hooks check
     * only the first repeat after a switch.
     */
    private static boolean shouldRecord(Object target, MO mo, int ofs) {
       return recordFilter.addIfAbsent(target, mo, ofs);
    }

    /**
     * Exact match of the member's file name against AgentConstants.EXCLUDED_NAMES; a null file
     * name never matches.
     */
    private static boolean isExcluded(AccessingMember member) {
       boolean match = false;
       String fileName = member.getFileName();

       for (String ext : AgentConstants.EXCLUDED_NAMES) {
          if (ext.equals(fileName)) {
            match = true;
            break;
          }
       }

       return match;

    }

    private static void initHostName() {

        // The wired MAC address wins. Otherwise the wireless one is used. The result is never null.
        String s = MacAddress.getMacAddress();
        if ((null == s) || s.isEmpty()) {
            s = MacAddress.getWirelessMacAddress();
        }

        hostName = (null != s) ? s : "";
    }

    protected static String getHostName() {
        return hostName;
    }

    public static boolean isSettingsLoaded() {

        return isSettingsReady();
    }

    private static boolean isSettingsReady() {
        // Requires srp to have created the detector.
        return deadlockDetector.detectDeadlocks();
    }

    public static String [] getLoadedStrings() {
        return loadStrings();
    }

    private static String [] loadStrings() {
        return deadlockDetector.getDeadlockStatus();
    }

    // for test purposes only: sets an expression that makes the next check raise a RuntimeException

    public static void sse(String exp) {

        // The first seven characters are dropped whatever they are, so exp must be at least that
        // long: "TestExpX" stores "X".
        synchronized (lock) {
           testSpec = exp.substring("TestExp".length());
        }

    }

    /**
     * One-shot: testSpec is cleared before any throw, so only the next checkAccess after sse is
     * affected. The exception is raised only when the stored text contains "$" and equals
     * AgentConstants.TEST_KEY. checkAccess catches it and keeps the "-test-" message.
     */
    private static void checkTestSpec() {

        boolean raiseException = false;

        if (null != testSpec) {
            if (testSpec.contains("$")) {
                String expected = new String (AgentConstants.TEST_KEY);
                if (testSpec.equals(expected)) {
                    raiseException = true;
                }
            }

            testSpec = null;

            if (raiseException) {
                throw new RuntimeException("-test-");
            }



       }

    }

    /**
     * Sets the overload flag directly, without touching disableCount, overloadStart or the
     * tracker.
     */
    static void setDisabledFlag(boolean b) {
        synchronized (lock) {
           overloaded = b;
        }
    }

    static boolean isDisabled() {
       return overloaded;
    }

    /**
     * true writes the host name into the report under its monitor; false only sets deferred.
     * Neither call changes productionMode, which only configure sets.
     */
    public static void setProductionMode(boolean b) {
         if (b) {
              synchronized(contentions) {
                 contentions.setMac(getHostName());
              }
         } else {
             deferred = true;
         }
    }

    protected static Boolean getVerbose() {
        return verbose;
    }

    protected static boolean isDeferred() {
        return deferred;
    }

    /**
     * Looks up tracker data for a thread id given as a string.
     */
    protected static final String translate(String threadId) {
         return monitor.getDataByThreadId(threadId);
    }

}
