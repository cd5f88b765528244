/*
 * Keeps bit masks of how members were accessed and compares its name-to-member map against another
 * tracker's map. Each record method ORs a read bit (1) or write bit (2) into one of three masks,
 * so recorded kinds add up and are never cleared. isConsistent and hasRefAccess read those masks.
 * The conflict checks pair up members with the same name in both maps: a synchronized conflict
 * needs either side synchronized, and a volatile conflict needs both sides shared and either side
 * volatile.
 */
package sum.cside;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records, for final, non-final and object-reference members, which kinds of access were seen as
 * bits: 1 for read, 2 for write, 3 for read-write.
 */
class AccessTracker
{

   /**
    * The map is held by reference, so the member checks below see whatever the caller's map holds
    * at the time of each call.
    */
   AccessTracker(Map<String,AccessingMember> memberMap)
   {
      members = memberMap;
   }

   private final Map<String, AccessingMember> getMembers()
   {
      return members;
   }

   /**
    * True when no write bit is set across all recorded accesses.
    */
   boolean isConsistent()
   {
      // Example: a final read (1) ORed with a ref read (1) gives 1, and 1 & 2 is 0, so the result
      // is true; any WRITE or READWRITE in any category sets bit 2 and gives false.
      return (((finalAccess | nonFinalAccess | refAccess) & 2) == 0 ? true : false);
   }

   void recordFinalAccess(FRWA access)
   {
      // A READ followed by a WRITE also ends at 3, the same as one READWRITE; null or any other
      // value leaves the mask unchanged.
      if (access == FRWA.READ) finalAccess |= 1;
      else if (access == FRWA.WRITE) finalAccess |= 2;
      else if (access == FRWA.READWRITE) finalAccess |= 3;
   }

   void recordNonFinalAccess(FRWA access)
   {
      if (access == FRWA.READ) nonFinalAccess |= 1;
      else if (access == FRWA.WRITE) nonFinalAccess |= 2;
      else if (access == FRWA.READWRITE) nonFinalAccess |= 3;
   }

   void recordRefAccess(FRWA access)
   {
      if (access == FRWA.READ) refAccess |= 1;
      else if (access == FRWA.WRITE) refAccess |= 2;
      else if (access == FRWA.READWRITE) refAccess |= 3;
   }

   void markUsed()
   {
      used = true;
   }

   /**
    * True once any bit was recorded for an object-reference member.
    */
   boolean hasRefAccess()
   {
      return (refAccess > 0 ? true : false);
   }

   void addAccessor(AccessingMember accessMember)
   {
      // The set is created on the first add, so hasAccessors stays false until an accessor has
      // been added; an accessor equal to one already added is not stored twice.
      if (accessors == null)
      {
         accessors = new HashSet<AccessingMember>();
      }

      accessors.add(accessMember);
   }

   boolean hasAccessors()
   {
      return (accessors != null ? true : false);
   }

   protected boolean hasSynchronizedMember()
   {
      boolean returnValue = false;

      for (String memberName : members.keySet())
      {
         AccessingMember am = members.get(memberName);

         if (am.isSynchronized())
         {
            returnValue = true;
            break;
         }
      }

      return returnValue;
   }

   protected boolean hasSynchronizedConflict(AccessTracker aAT, String fieldName)
   {
      boolean returnValue = false;

      AccessingMember mine;
      AccessingMember other;

      Map<String,AccessingMember> otherMap = aAT.getMembers();
      Set<String> otherSet = otherMap.keySet();

      for (String myName:this.getMembers().keySet())
      {
         // avoid self conflict  e.g. this.fieldName 
         if (myName.equals(fieldName)) continue;
          
         for (String otherName:otherSet)
         {
            // Only names present in both maps are compared, and the first such pair with either
            // side synchronized returns true; returnValue itself stays false.
            if(myName.equals(otherName))
            {
               mine = members.get(myName);
               other = otherMap.get(otherName);
               
               if(mine.isSynchronized()==false&&other.isSynchronized()==false)
                  continue;
               else
                  return true;
            }
         }
      }

      return returnValue;
   }

   protected boolean hasSharedVolatileConflict(AccessTracker aAT)
   {
      boolean returnValue = false;

      AccessingMember mine;
      AccessingMember other;

      Map<String,AccessingMember> otherMap = aAT.getMembers();
      Set<String> otherSet = otherMap.keySet();

      for (String myName:this.getMembers().keySet())
      {
         for (String otherName:otherSet)
         {
            if(myName.equals(otherName))
            {
               mine = members.get(myName);
               other = otherMap.get(otherName);
               
               // Reads the shared field directly, so both members must be marked shared before
               // volatility is considered at all.
               if(mine.shared==true&&other.shared==true)
               {
                  if(mine.isVolatile()==true||other.isVolatile()==true)
                     return true;
               }
            }
         }
      }

      return returnValue;
   }

   protected boolean hasSharedVolatileMember()
   {
      boolean returnValue = false;

      for (String memberName : getMembers().keySet())
      {
         AccessingMember am = members.get(memberName);

         if ((am.shared) && (am.isVolatile()))
         {
            returnValue = true;
            break;
         }
      }

      return returnValue;
   }

   
   int finalAccess;
   int nonFinalAccess;
   int refAccess;
   boolean used;
   Set<AccessingMember> accessors = null;
   Map<String,AccessingMember> members;
} // end of class AccessTracker
