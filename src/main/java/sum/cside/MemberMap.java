package sum.cside;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map of members - field and method access instances - used to
 * both manage all the members that have been accessed by a Java class
 * and to provide services for determining conflict(s) if any between this
 * class Java members and those  of another class.
 *
 * @see sum.cside.AccessingMember
 *
 */
public class MemberMap {
  /**
   * Keyed by member name. Values are read back as AccessingMember throughout.
   */
  HashMap<String, AccessingMember> members;
  int flags;
  AccessTracker relations;

  public MemberMap() {
    members = new HashMap<String, AccessingMember>();
    // The tracker is built over this same map.
    relations = new AccessTracker(members);
  }
  
  int getFlags() {
    return this.flags;
  }
  
  public HashMap<String, AccessingMember> getMembers() {
    return this.members;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public boolean hasAccesses() {
    return !members.isEmpty();
  }

  /**
   * Add member, overriding any existing member with the same key.
   *
   * @param am
   *        is the newest injection, accessing member instance
   */
  public void addMember(AccessingMember am) {
    this.members.put(am.getName(), am);
    // Every add, including a replacement under the same name, is recorded in relations again.
    // Final members go to the final access bits, others to the non-final ones, and object references
    // also to the ref ones.
    if (am.isFinalFlag()) {
      relations.recordFinalAccess(am.access);
    } else {
      relations.recordNonFinalAccess(am.access);
    }
    if (am.isObjectRef()) {
      relations.recordRefAccess(am.access);
    }
    if (am.hasAccessFlags()) {
      relations.markUsed();
    }
    if (am.isShared()) {
      // Shared members also become accessors.
      relations.addAccessor(am);
    }
  }

  /**
   * Add member but don't override this member if found. 
   *
   * @param am is the member to add
   * 
   * @return is true if add succeeds, false if a existing member found
   */
  protected boolean addMemberIfAbsent(AccessingMember am) {
    if (this.members.containsKey(am.getName())) {
      // An existing name leaves both the map and relations untouched.
      return false;
    }
    this.members.put(am.getName(), am);
    if (am.isFinalFlag()) {
      relations.recordFinalAccess(am.access);
    } else {
      relations.recordNonFinalAccess(am.access);
    }
    if (am.isObjectRef()) {
      relations.recordRefAccess(am.access);
    }
    if (am.hasAccessFlags()) {
      relations.markUsed();
    }
    return true;
  }
  
  AccessTracker getRelations() {
    return relations;
  }

  /**
   * Return first found member whose access flags match the key supplied.
   * 
   * @return the member else null if zero key or member not found
   */
  AccessingMember findMemberById(int key) {
    // Zero is never a valid key. With several matches, which member is returned depends on HashMap
    // iteration order.
    if (key == 0) {
      return null;
    }
    for (Map.Entry<String, AccessingMember> entry : this.members.entrySet()) {
      AccessingMember m = entry.getValue();
      if (m.getAccessFlags() == key) {
        return m;
      }
    }
    return null;
  }

  /** 
   * Set the shared, static and synchronized flags for all members
   * matching the given method.
   * 
   * @param method is the name of the method identifying the members to set
   * @param isShared is true if the member flag is to set
   * @param isStatic is the static flag to set
   */
  protected void markCalled(String method, boolean isShared, boolean isStatic) {
    Iterator<String> key = this.members.keySet().iterator();
    // Drops the first character and turns ';' into '/', e.g. "Lp;m" becomes "p/m". That matches
    // the exact key, or any key that starts with it and contains ':'.
    String name = method.substring(1).replace(';', '/');
    while (key.hasNext()) {
      String keyName = key.next();
      if (keyName.equals(name) || (keyName.startsWith(name) && keyName.contains(":"))) {
        AccessingMember am = members.get(keyName);
        am.setShared(isShared);
        if (isShared) {
          relations.addAccessor(am);
        }
        am.setStatic(isStatic);
        // Synchronized is always cleared, whatever isShared and isStatic are.
        am.setSynchronized(false);
      }
    }
  }

  /**
   * Returns true if every member signature is an array type.
   */
  public final boolean isOnlyArrayAccess() {
    boolean result = false;
    boolean hasArraySignatures = false;
    boolean hasOtherSigTypes = false;
    for (String ref : this.members.keySet()) {
      String sig = this.members.get(ref).getSignature();
      // '[' starts a JVM array descriptor. An empty map gives false.
      if (sig.startsWith("[")) {
        hasArraySignatures = true;
      } else {
        hasOtherSigTypes = true;
      }
    }
    if (hasArraySignatures && !hasOtherSigTypes) {
      result = true;
    }

    return result;
  }

  /**
   * Returns true if any member name contains a ':'.
   */
  protected boolean hasQualifiedName() {
    boolean result = false;
    for (String ref : this.members.keySet()) {
      String dclName = this.members.get(ref).getName();
      if (dclName.lastIndexOf(':') != -1) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Tests for possible conflict between member access this class
   * Class context and member access from some other class.
   */
  protected boolean hasNonPrivateConflict(MemberMap other) {
    boolean result = false;

    HashMap<String, AccessingMember> otherMembers = other.getMembers();
    Set<String> otherKeys = otherMembers.keySet();

    // Loop potential conflicts from this member access list
    for (String myKey : this.members.keySet()) {

      // Loop potential conflicts from other member access list
      for (String otherKey : otherKeys) {
        // Match found?
        if (myKey.equals(otherKey)) {
          AccessingMember mine = this.members.get(myKey);
          AccessingMember other1 = otherMembers.get(otherKey);

          // Skip if both class accesses are not synchronized
          if (!mine.isSynchronized() && !other1.isSynchronized()) {
            continue;
          }
          return true;
        }
      }
    }
    return result;
  }

  /**
   * Tests for possible conflict between a volatile member write
   * access from this class Class context and member access (read and
   * write) from some other class.
   */
  protected boolean hasVolatileConflict(MemberMap other) {
    boolean result = false;
    
    HashMap<String, AccessingMember> otherMembers = other.getMembers();
    Set<String> otherKeys = otherMembers.keySet();

    // Loop potential conflicts from this member access list
    for (String myKey : this.members.keySet()) {

      // Loop potential conflicts from other member access list
      for (String otherKey : otherKeys) {
        // Match found?
        if (myKey.equals(otherKey)) {
          AccessingMember mine  = this.members.get(myKey);
          AccessingMember other1 = otherMembers.get(otherKey);
          // Both sides must be shared and at least one volatile.
          if (mine.shared && other1.shared) {

            // A conflict by definition is only possible if either is
            // member is decalred volatile
            if (mine.isVolatile() || other1.isVolatile()) {
              return true;
            }
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Compares field access members and returns the names of members
   * with the same qualified name that may conflict.
   * 
   * @param other is the other, peer MemberMap to compare
   * @return semicolon-separated matching member names else null if no match
   */
  protected String collectConflicts(MemberMap other) {
    Set<String> myKeys = this.members.keySet();
    // Either map being empty gives null, as does finding no conflict.
    if (myKeys.isEmpty()) {
      return null;
    }

    HashMap<String, AccessingMember> otherMembers = other.getMembers();
    Set<String> otherKeys = otherMembers.keySet();
    if (otherKeys.isEmpty()) {
      return null;
    }

    StringBuilder sb = null;
    for (String myKey : myKeys) {
      for (String otherKey : otherKeys) {
        
        // Match found?
        if (myKey.equals(otherKey)) {
          AccessingMember mine   = this.members.get(myKey);
          AccessingMember other1 = otherMembers.get(otherKey);
          FRWA forOne = mine.getAccess();
          FRWA forTwo = other1.getAccess();

          // Skip read/read pairs and static or shared members
          if ((forOne == FRWA.READ && forTwo == FRWA.READ)
              || mine.isStaticFlag() || mine.isShared())  {
            break;
          }
          if (forOne == FRWA.WRITE && forTwo == FRWA.WRITE) {
            int k1 = mine.getIndex();
            int k2 = other1.getIndex();
            if (k1 != 0 && k1 == k2) {
              break;
            }
          }

          if (sb == null) {
            sb = new StringBuilder();
          }
          // Output looks like "a;b,static;", where ",static" marks members with the final flag.
          if (mine.isFinalFlag()) {
            sb.append(myKey).append(",static");
          } else {
            sb.append(myKey);
          }
          sb.append(";");
          break;
        }
      }
    }

    return (sb != null) ? sb.toString() : null;
  }
}
