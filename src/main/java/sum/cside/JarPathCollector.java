/*
 * Tracks which JAR files classes are loaded from and records the ones not known at start-up in the
 * run directory's .runstat file. addJarPaths seeds the known set from a path list, marks every
 * entry in it as excluded and starts the daemon thread. enqueue then hands class names to that
 * thread through a bounded queue. The thread resolves each class to the canonical path of its code
 * source and, when the path is new, rewrites .runstat so its extra_jars line lists the
 * non-excluded paths.
 */
package sum.cside;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class JarPathCollector extends Thread {
   private static final String className = JarPathCollector.class.getName();
   private BlockingQueue<PendingClassRef> queue = null;

   private Set<String> excludedJars = null; // JAR files known at start, left out of extra_jars
   /**
    * Every path seen so far: the start-up ones in their given and canonical forms, plus those
    * found later; a set, so a path is kept once.
    */
   private Set<String> jarPaths = null;
   private String runDir;

   JarPathCollector() {
      jarPaths = new HashSet<String>();
      excludedJars = new HashSet<String>();
      // Holds at most 20 pending classes; enqueue drops and logs any class offered while the queue
      // is full.
      queue = new LinkedBlockingQueue<PendingClassRef>(20);
      setName("AH");
      setDaemon(true);
   }

   /**
    * Must be called once, since it ends by starting the thread and a second start throws
    * IllegalThreadStateException. Only tokens ending in ".jar", other than RaceCatcher.jar, are
    * kept, and any not under agentJarDir is made absolute against it.
    */
   protected void addJarPaths(String jarPathStr, String agentJarDir, String runPath) {
      String[] tokens = jarPathStr.split(File.pathSeparator);

      for (String token : tokens) {
         if ((token.endsWith(".jar") == true) && (token.endsWith("RaceCatcher.jar") == false)) {
            if (token.startsWith(agentJarDir)) {
               if (jarPaths.contains(token) == false) {
                  jarPaths.add(token);
               }
            }
            else if (token.startsWith(".")) {
                String absToken = agentJarDir + File.separator + token.substring(1);
                if (jarPaths.contains(absToken) == false) {
                   jarPaths.add(absToken);
                }
            }
            else {
                // A token neither under agentJarDir nor starting with "." is taken as relative to
                // agentJarDir.
                String absToken = agentJarDir + File.separator + token;
                if (jarPaths.contains(absToken) == false) {
                   jarPaths.add(absToken);
                }
            }
         }
      }

      for (String path : jarPaths.toArray(new String[0])) {
         // resolveJar finds jars by canonical path, e.g. agentJarDir + "/lib/a.jar" for the
         // agentJarDir + "//lib/a.jar" kept above, so that form counts as known too.
         try {
            jarPaths.add(new File(path).getCanonicalPath());
         }
         catch (IOException e) {
            RaceLogger.logBuffered('E', className, null, e.toString());
         }
      }
      // Everything known at this point, in both forms, is excluded from extra_jars, so only jars
      // found later by resolveJar get listed.
      excludedJars.addAll(jarPaths);
      // runDir is set before start because the collector thread reads it when it rewrites
      // .runstat.
      runDir = runPath;
      start();
   }

   /**
    * Loads the class by name to find its code source and adds the canonical path of that location
    * when it is new, then rewrites .runstat. Class.forName also initialises the class, so linkage
    * and initialiser failures arrive as Errors and are only logged.
    */
   private void resolveJar(PendingClassRef pendingClass) {
      String classNameShort = pendingClass.getClassName();
      try {
         // The first and last characters are dropped and '/' becomes '.', so "Lcom/x/Y;" is looked
         // up as "com.x.Y".
         Class clazzOfClass = Class.forName(classNameShort.substring(1, classNameShort.length() - 1).replace('/', '.'));
         // A class of the bootstrap loader has no code source and comes from no jar to record.
         CodeSource source = clazzOfClass.getProtectionDomain().getCodeSource();
         if (source == null) {
            return;
         }
         File jar = new File(source.getLocation().toURI().getPath());
         try {
            String path = jar.getCanonicalPath();
            if (jarPaths.contains(path) == false) {
               jarPaths.add(path);
               updateRunStat();
            }
         }
         catch (IOException e) {
            RaceLogger.logBuffered('E', className, null, "failed to get path to current jar file. " + e.toString());
         }
      }
      catch (ClassNotFoundException e) {
         // When the name cannot be loaded from here, the weakly referenced object's own class
         // gives the code source. If no reference was passed or its object has already been
         // collected, the original lookup failure is logged.
         try {
            WeakReference ref = pendingClass.getReference();
            if (ref != null) {
               Object obj = ref.get();
               if (obj != null) {
                  Class clazz = obj.getClass();
                  CodeSource source = clazz.getProtectionDomain().getCodeSource();
                  if (source == null) {
                     return;
                  }
                  File jar = new File(source.getLocation().toURI().getPath());
                  try {
                     String path = jar.getCanonicalPath();
                     if (jarPaths.contains(path) == false) {
                        jarPaths.add(path);
                        updateRunStat();
                     }
                  }
                  catch (IOException ex) {
                    RaceLogger.logBuffered('E', className, null, "failed to get path to current jar file. " + ex.toString());
                  }
               } else {
                  RaceLogger.logBuffered('E', className, null, "failed to get path to current jar file. " + e.toString());
               }
            } else {
               RaceLogger.logBuffered('E', className, null, "failed to get path to current jar file. " + e.toString());
            }
         }
         catch (URISyntaxException ex) {
            RaceLogger.logBuffered('E', className, null, "failed to get path to current jar file. " + ex.toString());
         }
      }
      catch (URISyntaxException e) {
         RaceLogger.logBuffered('E', className, null, "failed to get path to current jar file. " + e.toString());
      }
      catch (Error e) {
         RaceLogger.logBuffered('E', className, null, "failed to get path to current jar file. " + e.toString());
      }
   }

   @Override
   public void run() {
      PendingClassRef pendingClass;

      for (;;) {
         try {
            // take blocks and never returns null, so this loop leaves only by exception. An
            // interrupt ends the thread quietly; any other exception is logged and also ends it,
            // after which queued classes are no longer resolved.
            while ((pendingClass = queue.take()) != null) {
               resolveJar(pendingClass);
            }
         }
         catch (InterruptedException e) {
            // ended run
            break;
         }
         catch (Exception e) {
            RaceLogger.logBuffered('E', className, null, e.toString());
            break;
         }
      }

      if (sum.util.SumUtil.isInfoEnabled()) {
         RaceLogger.logBuffered('I', className, null, className + " run ended");
      }
   }

   void enqueue(String classNameShort, WeakReference ref) {
      PendingClassRef pendingClass = new PendingClassRef(classNameShort, ref);
      // offer never blocks the calling thread; when 20 classes are already pending, this one is
      // dropped.
      if (false == queue.offer(pendingClass)) {
         RaceLogger.logBuffered('E', className, null, "failed to add element to the queue, remaining capacity=" + queue.remainingCapacity());
      }
   }

   /**
    * An inner class pairing the class name with a weak reference to an object of that class,
    * possibly null, so a queued entry does not keep the object alive.
    */
   class PendingClassRef {
      String className;
      WeakReference ref;

      PendingClassRef(String className, WeakReference ref) {
         this.className = className;
         this.ref = ref;
      }

      String getClassName() {
         return className;
      }

      WeakReference getReference() {
         return ref;
      }
   }

   /**
    * Rebuilds .runstat as key=value lines. Each existing key keeps its last value and blank lines
    * are dropped. extra_jars is replaced, or added when absent, by the non-excluded paths joined
    * with the path separator, e.g. "/x/b.jar:/x/c.jar" on Unix. Lines come out in HashMap order,
    * not the file's order.
    */
   private void updateRunStat() {
      String filePath = runDir + File.separator + ".runstat";
      String jarStr;
      BufferedReader reader = null;
      BufferedWriter writer = null;
      HashMap<String, String> statMap = new HashMap<String, String>();

      try {
         boolean extrasFound = false;
         // If .runstat does not exist, opening it throws; the error is logged and no file is
         // created.
         reader = new BufferedReader(new FileReader(filePath));
         StringBuilder sb = new StringBuilder();

         for (String path : jarPaths) {
            if (excludedJars.contains(path) == false) {
               if (sb.length() > 0) {
                  sb.append(File.pathSeparatorChar);
               }
               sb.append(path);
            }
         }

         while ((jarStr = reader.readLine()) != null) {
            String cleanStr = jarStr.trim();
            if (cleanStr.isEmpty() == false) {
               // A line with no value, such as "key" or "key=", keeps its key with an empty value.
               // Only the first '=' splits, so a value with '=' in it, such as a -D option, is kept.
               String[] parts = cleanStr.split("=", 2);

               if (parts.length == 1) {
                  String value = "";

                  if (parts[0].equals("extra_jars")) {
                     value = sb.toString();
                     extrasFound = true;
                  }

                  statMap.put(parts[0], value);
               } else if (parts.length == 2) {
                  if (parts[0].equals("extra_jars")) {
                     statMap.put(parts[0], sb.toString());
                     extrasFound = true;
                  } else {
                     statMap.put(parts[0], parts[1]);
                  }
               }
            }
         }

         if (extrasFound == false) {
            statMap.put("extra_jars", sb.toString());
         }

         // The file is reopened for writing only after it has been fully read, since truncating it
         // earlier would lose the existing keys.
         writer = new BufferedWriter(new FileWriter(filePath, false)); // truncate existing content first.
         final String lineSeparator = System.getProperty("line.separator");
         sb = new StringBuilder();

         for (String key : statMap.keySet()) {
            String row = key + "=" + statMap.get(key);
            sb.append(row);
            sb.append(lineSeparator);
         }

         writer.write(sb.toString());
         writer.close();
         // Clearing writer after close keeps the finally block from closing it again; if the write
         // fails, writer stays set and is closed there.
         writer = null;
      }
      catch (IOException ex) {
         RaceLogger.logBuffered('E', className, null, ex.toString());
      }
      catch (Exception ex) {
         RaceLogger.logBuffered('E', className, null, ex.toString());
      }
      finally {
         try {
            if (reader != null) {
               reader.close();
            }
         }
         catch (Exception ex) {}

         try {
            if (writer != null) {
               writer.close();
            }
         }
         catch (Exception ex) {}
      }
   }
}
