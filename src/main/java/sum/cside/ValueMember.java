/*
 * Plain holder for a value member: its name, signature, value type, access mode, owning
 * KlassObject, and volatile, static and final flags. Each setter stores its argument as given.
 */
package sum.cside;

public class ValueMember
{
   String getName()
   {
      return name;
   }

   public String getSignature()
   {
      return signature;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setValueType(ValueTypeEnum type)
   {
      valueType = type;
   }

   public ValueTypeEnum getValueType()
   {
      return valueType;
   }

   public void setAccess(AccessEnum access)
   {
      this.access = access;
   }

   protected AccessEnum getAccess()
   {
      return access;
   }

   public void setSignature(String signature)
   {
      // Stored as given; unlike AccessingMember, no object-reference flag is derived from the
      // signature.
      this.signature = signature;
   }

   public void setVolatile(boolean isVolatile)
   {
      volatileFlag = isVolatile;
   }

   public boolean isVolatile()
   {
      return volatileFlag;
   }

   public void setKlass(KlassObject klass)
   {
      this.klass = klass;
   }

   public void setStatic(boolean isStatic)
   {
      staticFlag = isStatic;
   }

   public boolean isStatic()
   {
      return staticFlag;
   }

   public void setFinal(boolean isFinal)
   {
      finalFlag = isFinal;
   }

   public boolean isFinal()
   {
      return finalFlag;
   }

   String                    name;
   KlassObject               klass;
   AccessEnum                access;
   ValueTypeEnum             valueType;
   boolean                   volatileFlag;
   boolean                   staticFlag;
   boolean                   finalFlag;
   String                    signature;

} // end of class ValueMember
