/*
 * A HashMap from String to Integer, created with initial capacity 512.
 */
package sum.cside;

import java.util.HashMap;

@SuppressWarnings("serial")
class DnsResult extends HashMap<String, Integer> {
    DnsResult() {
        super(512);
    }
}
