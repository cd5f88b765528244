/*
 * Holds what is known about one accessed member: its name and display name, owner, JVM type
 * signature, access mode, modifier flags and a dotted path. Setters store their values as given,
 * except in two places. setName also resets displayName, and truncateName shortens only
 * displayName, so a truncation must come after setName. setSignature derives the object-reference
 * flag from the signature's first character.
 */
package sum.cside;

public class AccessingMember
{
   protected void setDeclaringClass(MO klass)
   {
      declaringClass = klass;
   }

   protected MO getDeclaringClass()
   {
      return declaringClass;
   }

   public void setAccessFlags(int flags)
   {
      accessFlags = flags;
   }

   boolean hasAccessFlags()
   {
      // Zero counts as no flags recorded, so a member whose flags are all clear cannot be told
      // apart from one never given flags.
      return accessFlags != 0;
   }

   int getAccessFlags()
   {
      return accessFlags;
   }

   public void setOwner(String s)
   {
      owner = s;
   }

   String getOwner()
   {
      return owner;
   }

   public void setName(String s)
   {
      name = s;
      // Each call discards an earlier truncation of the display name.
      displayName = s;
   }

   public String getName()
   {
      return name;
   }

   public String getDisplayName()
   {
      return displayName;
   }

   public void setAccess(FRWA accessMode)
   {
      access = accessMode;
   }

   FRWA getAccess()
   {
      return access;
   }

   public boolean isObjectRef()
   {
      return isObjectRef;
   }

   public boolean isFinalFlag()
   {
      return isFinal;
   }

   public void setFinal(boolean bool)
   {
      isFinal = bool;
   }

   public void setSignature(String sig)
   {
      signature = sig;
      // The signature must be non-null, since updateObjectRefFlag calls startsWith on it.
      updateObjectRefFlag();
   }

   public String getSignature()
   {
      return signature;
   }

   private void updateObjectRefFlag()
   {
      // In JVM descriptors, "Ljava/lang/String;" or "[I" sets the flag, while "I" leaves it as it
      // was; this method only sets it and never clears it.
      if ((signature.startsWith("L")) || (signature.startsWith("["))) isObjectRef = true;
   }

   boolean isShared()
   {
      return shared;
   }

   public void setShared(boolean bool)
   {
      shared = bool;
   }

   boolean isStaticFlag()
   {
      return isStatic;
   }

   public void setStatic(boolean bool)
   {
      isStatic = bool;
   }

   protected boolean isSynchronized()
   {
      return synchronizedFlag;
   }

   public final void setSynchronized(boolean flag)
   {
      synchronizedFlag = flag;
   }

   public boolean isVolatile()
   {
      return volatileFlag;
   }

   public final void setVolatile(boolean flag)
   {
      volatileFlag = flag;
   }

   public void truncateName(int i)
   {
      // i must lie between 0 and the name's length, otherwise substring throws; for example, name
      // "counter" with 4 gives "coun".
      displayName = name.substring(0, i);
   }

   /**
    * A question member belongs to a class not loaded yet; its races get only a basic report.
    */
   public void setQuestion(boolean bool)
   {
      question = bool;
   }

   boolean isBasicOnly()
   {
      return question;
   }

   /**
    * The dotted field chain relative to the accessing object, e.g. "a.b".
    */
   public void setResolved(String path)
   {
      resolved = path;
   }

   String getPath()
   {
      return resolved;
   }

   public void setWriteValue(int value)
   {
      writeValue = value;
   }

   String getFileName()
   {
      return fileName;
   }

   public final void setIndex(int index)
   {
      this.index = index;
   }

   public final int getIndex()
   {
      return index;
   }

   String name;
   String displayName;
   String signature;
   String owner;
   boolean isFinal;
   boolean isObjectRef;
   boolean shared;
   boolean isStatic;
   private boolean synchronizedFlag;
   private boolean volatileFlag;
   int accessFlags;
   int index;
   FRWA access;
   boolean question;
   String resolved;
   int writeValue;
   String fileName;
   private MO declaringClass;
} // end of class AccessingMember
