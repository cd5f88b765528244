package sum.cside;

/**
 * Holds a method's name, signature and owner class together with an enabled flag.
 */
public class TaggedValue {
   String methodName;
   String methodSig;
   String ownerClass;
   boolean enabled;

   public TaggedValue(String methodName, String methodSig, String ownerClass, boolean enabled) {
      this.methodName = methodName;
      this.methodSig = methodSig;
      this.ownerClass = ownerClass;
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return enabled;
   }
}
