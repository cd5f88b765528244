/*
 * A HashMap from String to Integer, created with initial capacity 256.
 */
package sum.cside;

import java.util.HashMap;

@SuppressWarnings("serial")
class DnsHashMap extends HashMap<String, Integer> {
    DnsHashMap() {
        super(256);
    }
}
