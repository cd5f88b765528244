package sum.cside;

/**
 * Holds a method's tid, name and signature together with an enabled flag.
 */
public class TaggedValue {
   String tid;
   String methodName;
   String methodSig;
   boolean enabled;

   public TaggedValue(String tid, String methodName, String methodSig, boolean enabled) {
      this.tid = tid;
      this.methodName = methodName;
      this.methodSig = methodSig;
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return enabled;
   }
}
