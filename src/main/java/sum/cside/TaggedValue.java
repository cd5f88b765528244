package sum.cside;

/**
 * Holds a key, value and path together with an enabled flag.
 */
public class TaggedValue {
   String key;
   String value;
   String path;
   boolean enabled;

   public TaggedValue(String k, String v, String p, boolean e) {
      key = k;
      value = v;
      path = p;
      enabled = e;
   }

   public final boolean isEnabled() {
      return enabled;
   }
}
