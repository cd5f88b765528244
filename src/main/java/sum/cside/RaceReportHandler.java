package sum.cside;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

import sum.util.SumUtil;
import sum.util.xml.tareport.Contentions;
import sum.util.xml.tareport.ObjectFactory;

/**
 * Collects reported races and passes the conflict-free ones on to CSide.
 */
public class RaceReportHandler extends Thread
{
   /**
    * The races container is created up front so addRace and getRaces never see null. As a daemon,
    * this thread does not keep the JVM alive.
    */
   RaceReportHandler(ObjectFactory factory)
   {
      this.factory = factory;
      contentions = this.factory.createContentions();
      Contentions.Races races = this.factory.createContentionsRaces();
      contentions.setRaces(races);
      setDaemon(true);
      setName("QH");
   }

   protected void startThread()
   {
      start();
   }
   
   /**
    * Add to pending and signal writer to pick up pending races.
    */
   protected void addRace(Contentions.Races.Race race)
   {

      // tryLock keeps callers from blocking while flushRaces holds raceLock; in that case the race
      // waits in pendingRaces for the next flush.
      if (raceLock.tryLock() == true)
      {
         // whew no other threads must have been using it, so add this
         // directly.
         contentions.getRaces().getRace().add(race);
         raceLock.unlock();
      }
      else  // already locked, queue it up to be processed
      {
         synchronized (pendingRaces)
         {
            pendingRaces.add(race);
         }
      }
      // Always signal, so a race parked in pendingRaces is picked up on the next pass.
      notifyWriter();
   }

   /**
    * The counter changes under the same lock the flusher waits on, so a signal sent while
    * flushRaces runs is seen on the next loop rather than lost. It is only compared for equality,
    * so wrapping past Integer.MAX_VALUE does no harm.
    */
   protected static void notifyWriter()
   {
      synchronized (lock)
      {
         lock.notifyAll();
         RaceReportHandler.notifyCount++;
      }
   }

   protected final List<Contentions.Races.Race> getRaces()
   {
      return contentions.getRaces().getRace();
   }

   /**
    * Sorts the pending races now, on the caller's thread.
    */
   protected void flush()
   {
      flushRaces();
   }

   @Override
   public void run()
   {

      try
      {
         int ncPrev = 0;

         while (true)
         {
            try
            {
               synchronized (lock)
               {
                  // Wait only if nothing was signalled since the last pass. An early wake-up just
                  // runs one extra flush.
                  if (notifyCount == ncPrev)
                  {
                     lock.wait();
                  }
                  ncPrev = notifyCount;
               }
               
               flushRaces();
            }
            catch (InterruptedException ie)
            {
               // Any failure in a pass is swallowed and the loop keeps serving later signals.
               continue;
            }
            catch(Exception e)
            {
               continue;
            }
         }
      } 
      catch(Exception e)
      {
         RaceLogger.logToCurrentWriter('E', className, null, e.toString());
            
         if (SumUtil.isInfoEnabled())
         {
            RaceLogger.logToCurrentWriter('I', className, null, "Posted Log Messages Handler run ended");
         }
      }
   }

   /**
    * Moves pending races into the report list and sorts each field once. If the lookup finds the
    * field and neither returned flag is set, the race counts as conflict-free and goes to CSide.
    * Otherwise the race counts as suspect and is dropped. Both kinds leave the list; races whose
    * lookup fails stay for a later pass.
    */
   private synchronized void flushRaces()
   {
      // See if there are any pending races to be added to the SAR
      List<Contentions.Races.Race> pending = null;
      List<Contentions.Races.Race> conflictFree = null;
      List<String> conflictFreeFields = null;
      List<Contentions.Races.Race> suspectRaces = null;
      List<String> suspectFields = null;

      try
      {
         // Pending races are copied and cleared before raceLock is taken, in one step under the
         // list's lock, so a race added meanwhile is not cleared uncopied.
         synchronized (pendingRaces)
         {
            if (pendingRaces.isEmpty() == false)
            {
               pending = new ArrayList<Contentions.Races.Race>();
               pending.addAll(pendingRaces);
               pendingRaces.clear();
            }
         }
         raceLock.lock();
         
         List<Contentions.Races.Race> sarRaces = contentions.getRaces().getRace();

         if (pending != null)
         {
            sarRaces.addAll(pending);
         }
        
         for(Contentions.Races.Race race: sarRaces)
         {
            String fieldAndClass = race.getField();
            // is this already on the suspect list?
            if ((suspectFields != null) && (suspectFields.contains(fieldAndClass)))
            {
               suspectRaces.add(race);
            }
            // is this already on conflict-free list?
            else if ((conflictFreeFields != null) && (conflictFreeFields.contains(fieldAndClass)))
            {
               conflictFree.add(race);
            }
            else try
            {
               MemberMap f1 = null;
               MemberMap f2 = null;
               MO m1 = null;
               MO m2 = null;
               String dna = race.getDna();
               
               // For "_U_" races the key is comma-separated: its last four items are the two method
               // ids and the two field ids, in the same order (the field part before them may hold a
               // comma too). For example, "x,12,15,3,4" gives methods 12 and 15 with fields 3
               // and 4. Integer.decode also accepts "0x" hex and leading-zero octal.
               if(dna.endsWith("_U_"))
               {
                  String[] indices = race.getKey().split(",");
                  int last = indices.length - 1;
                                    
                  int methodId1 = Integer.decode(indices[last - 3]).intValue();
                  m1 = Repository.gMM().gM(methodId1);
                  int methodId2 = Integer.decode(indices[last - 2]).intValue();
                  m2 = Repository.gMM().gM(methodId2);                  
                  
                  int fieldId = Integer.decode(indices[last - 1]).intValue();
                  f1 = m1.getAccessing().get(fieldId);
                  fieldId = Integer.decode(indices[last]).intValue();
                  f2 = m2.getAccessing().get(fieldId);
                  
                  // Skipped races stay in the list and are checked again on the next flush.
                  if(f1.hasNonPrivateConflict(f2))
                     continue;
               }
               
               // Splits at the last '/', e.g. "a/b/C/f" gives class "a/b/C" and field "f". A key
               // with no '/' throws, and the catch below leaves that race in the list.
               int index = fieldAndClass.lastIndexOf('/');
               String fieldClass = fieldAndClass.substring(0, index);
               String fieldName = fieldAndClass.substring(index + 1);
               
               boolean[] lookupRs = new boolean[2];
               
               // The class is passed in descriptor form, e.g. "La/b/C;". A false return leaves the
               // race unsorted and in the list.
               if(Repository.checkisFieldVolatileOrFinal("L"+fieldClass+";", fieldName, lookupRs))
               {
                  if((lookupRs[0]==false)&&(lookupRs[1]==false))
                  {
                     // potential past conflict free decision
                     if(conflictFree==null)
                     {
                        conflictFree = new ArrayList<Contentions.Races.Race>();
                        conflictFreeFields = new ArrayList<String>();
                     }
                     // The dna is cut to its first character, e.g. "A..._U_" becomes "A". On a
                     // volatile conflict it becomes "A?" followed by the shared dna.
                     if(dna.endsWith("_U_"))
                     {
                        StringBuilder dnaSb = new StringBuilder();
                        
                        dnaSb.append(dna.substring(0,1));
                        
                        if(f1.hasVolatileConflict(f2))
                        {
                           dnaSb.append("?");
                           
                           if(m1!=null)
                           {
                              ArrayList<String> sharedDna = buildSharedDna(m1,m2);
                              if(sharedDna!=null)
                                 for(String dnaPart:sharedDna)
                                    dnaSb.append(dnaPart);
                           }
                        }
                        
                        race.setDna(dnaSb.toString());
                     }
                     
                     conflictFree.add(race);
                     conflictFreeFields.add(fieldAndClass);
                  }
                  else // volatile or final
                  {
                     // remove 
                     if(suspectRaces==null)
                     {
                        suspectRaces = new ArrayList<Contentions.Races.Race>();
                        suspectFields = new ArrayList<String>();
                     }
                     suspectRaces.add(race);
                     suspectFields.add(fieldAndClass);
                  }                  
               }
            }
            catch(Exception e)
            {
               // The race stays in the list, as when its lookup fails; the races after it are still
               // sorted, and those sorted before it still leave the list below.
               if (SumUtil.isInfoEnabled())
               {
                  RaceLogger.logToCurrentWriter('I', className, null, e.toString());
               }
            }
         }
         
         if(suspectRaces != null ||conflictFree!=null)
         {
            // Removal goes through the iterator so the list can shrink during the walk. Matching
            // uses Race.equals via contains.
            ListIterator<Contentions.Races.Race> racesIt = sarRaces.listIterator();
            while (racesIt.hasNext())
            {
               Contentions.Races.Race race = racesIt.next();
               if ((suspectRaces != null) && (suspectRaces.contains(race)==true))
                  racesIt.remove();
               else if((conflictFree!=null) && (conflictFree.contains(race)==true))
               {                 
                  racesIt.remove();
               }
            }
         }
      } // end of try
      catch(Exception e)
      {
         if (SumUtil.isInfoEnabled())
         {
            RaceLogger.logToCurrentWriter('I', className, null, e.toString());
         }
      }
      finally
      {
         raceLock.unlock();
         // CSide gets the races after raceLock is released. After an exception it still gets those
         // sorted before the failure.
         if(conflictFree!=null)
            CSide.addRaces(conflictFree);
      }
   } // end of flushRaces method

   /**
    * Splits both method dnas on '=' and pairs entries at the same index, up to the shorter length.
    * A pair is kept when the ids before the first comma match and the two entries do not both end
    * in "0". Each kept pair adds entry1 "," value "#" entry2 "," value, and pairs are joined by
    * "*". Returns null if either dna is null, or an empty list if nothing matches.
    */
   protected static ArrayList<String> buildSharedDna(MO m1, MO m2)
   {
      String dna1 = m1.getVolatileSignature();
      String dna2 = m2.getVolatileSignature();
      
      if(dna1==null||dna2==null)
         return null;
            
      ArrayList<String> sharedDna = null;
         
      String[] dnaSplit1 = null;
      String[] dnaSplit2 = null;
      
      sharedDna = new ArrayList<String>();
      
      dnaSplit1=dna1.split("=");
      dnaSplit2=dna2.split("=");
      
      if(dnaSplit1.length>dnaSplit2.length)
      {
         for(int i=0;i<dnaSplit1.length;i++)
         {
            //dna: [int,14568228,W,3]
            int firstComma = dnaSplit1[i].indexOf(",");
            String fieldId = dnaSplit1[i].substring(0,firstComma);
            // last
            String end1 = dnaSplit1[i].substring(dnaSplit1[i].length()-1);
            
            if(i<dnaSplit2.length)
            {
               // we can discover shared dna if
               // they aren't either both ints or integral
               if((end1.equals("0")==false)||(dnaSplit2[i].substring(dnaSplit2[i].length()-1).equals("0")==false))
               {
                  // they are for same field with same type
                  firstComma = dnaSplit2[i].indexOf(",");
                  
                  if(fieldId.equals(dnaSplit2[i].substring(0,firstComma)))
                  {
                     // For example, entry "7,T,Z,W,1" gives id "7" and a sense from index 4 up to
                     // length-4, which is "Z". An entry with no comma throws
                     // StringIndexOutOfBoundsException.
                     int dnaStartIndex = fieldId.length()+3;
                     // chomp off FieldId , T... 0
                     String sense = dnaSplit1[i].substring(dnaStartIndex,dnaSplit1[i].length()-4);
                     String value = Repository.getVolatileValue(fieldId);
                     // A missing value becomes "0". With sense "Z", "0" and "1" become "false" and
                     // "true".
                     if(value==null)
                     {
                        value = "0";
                        if(sense.equals("Z"))
                           value="false";
                     }
                     else if(sense.equals("Z"))
                     {
                        if(value.equals("0"))
                           value="false";
                        else if(value.equals("1"))
                           value="true";
                     }
                     
                     // "*" goes only between pairs, never first.
                     if(sharedDna.isEmpty()==false)
                        sharedDna.add("*");
                     sharedDna.add(dnaSplit1[i]);
                     sharedDna.add(",");
                     sharedDna.add(value);
                     sharedDna.add("#");
                     sharedDna.add(dnaSplit2[i]);
                     sharedDna.add(",");
                     sharedDna.add(value);
                  }
               }
            }
         }// end of for to whichever is the shortest dna
      }
      else
      {
         for(int i=0;i<dnaSplit2.length;i++)
         {
            //dna: [int,14568228,W,3]
            int firstComma = dnaSplit2[i].indexOf(",");
            String fieldId = dnaSplit2[i].substring(0,firstComma);
            // last
            String end2 = dnaSplit2[i].substring(dnaSplit2[i].length()-1);
            if(i<dnaSplit1.length)
            {
               // we can discover shared dna if
               // they aren't either both ints or integral
               if((end2.equals("0")==false)||(dnaSplit1[i].substring(dnaSplit1[i].length()-1).equals("0")==false))
               {
                  // they are for same field with same type
                  firstComma = dnaSplit1[i].indexOf(",");
                  
                  if(fieldId.equals(dnaSplit1[i].substring(0,firstComma)))
                  {
                     int dnaStartIndex = fieldId.length()+3;
                     // chomp off FieldId , T... 0
                     String sense = dnaSplit2[i].substring(dnaStartIndex,dnaSplit2[i].length()-4);
                     String value = Repository.getVolatileValue(fieldId);
                     if(value==null)
                     {
                        value = "0";
                        if(sense.equals("Z"))
                           value="false";
                     }
                     else if(sense.equals("Z"))
                     {
                        if(value.equals("0"))
                           value="false";
                        else if(value.equals("1"))
                           value="true";
                     }
                     if(sharedDna.isEmpty()==false)
                        sharedDna.add("*");
                     sharedDna.add(dnaSplit1[i]);
                     sharedDna.add(",");
                     sharedDna.add(value);
                     sharedDna.add("#");
                     sharedDna.add(dnaSplit2[i]);
                     sharedDna.add(",");
                     sharedDna.add(value);
                  }
               }
            }
         }// end of for to whichever is the shortest dna
      }
      
      return sharedDna;
   }
   
   /**
    * Each '=' piece becomes "piece#piece", and pieces are joined by "*". For example, "a=b" gives
    * [a, #, a, *, b, #, b]. Returns null when the method has no dna.
    */
   protected static ArrayList<String> buildDna(MO m1)
   {
      String dna1 = m1.getVolatileSignature();
      
      if(dna1==null)
         return null;
            
      ArrayList<String> dna = null;
         
      String[] dnaSplit = null;
      String dnaValue = null;
      
      dna = new ArrayList<String>();
      
      dnaSplit=dna1.split("=");
      
      if(dnaSplit.length>0)
      {
         //m29:80 EP,184228,java.util.HashMap$EntrySet,N3307436=[boolean,84,false,false,1,2]
         for(int i=0;i<dnaSplit.length;i++)
         {
            //dna: [int,14568228,W,3] or [java.lang.Object,14568228,W,3]
            dnaValue = dnaSplit[i];
            if(dna.isEmpty()==false)
               dna.add("*");
            dna.add(dnaValue);
            dna.add("#");
            dna.add(dnaValue);
         }
      }
      
      return dna;
   }

   private ObjectFactory factory;

   private Contentions contentions;

   /**
    * Guards the races list inside contentions.
    */
   private final ReentrantLock raceLock = new ReentrantLock();
   
   private final List<Contentions.Races.Race> pendingRaces = new ArrayList<Contentions.Races.Race>();
   
   /**
    * Static, so all handlers share one counter. It is read and written only while holding lock.
    */
   private static int notifyCount = 0;

   private static final Object lock = new Object();

   private static final String className = RaceReportHandler.class.getName();

} // end of class RaceReportHandler
