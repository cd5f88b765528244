/*
 * A FastStack of TimestampedEntry items with lookups by method: each query walks the stack's
 * iterator and compares each entry's MO by identity, not equals. push(Object) casts to
 * TimestampedEntry and forwards to the typed push, so pushing another type fails with
 * ClassCastException.
 */
package sum.cside;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sum.util.FastStack;

class PTCS extends FastStack {
	
	
	public void push(TimestampedEntry e) {
		super.push(e);
	}
	
	@Override
	public TimestampedEntry pop() {
		return (TimestampedEntry) super.pop();
	}
	
	// true iff 'mo' occurs at most once in this stack
	boolean isSingleEntryFor(MO mo) {
		// Also true when mo is absent; the scan stops at the second match.
		boolean res = true;
		boolean occurence = false;
		
		Iterator<TimestampedEntry> it = ((Iterable<TimestampedEntry>) (Iterable) this).iterator();
		while (it.hasNext()) {
			if (it.next().getMo() == mo) {
				if (occurence) { //has occured previously => at least 2 entries
					res = false;
					break;
				} else {
					occurence = true;
				}
			}
		}
		
		return res;
	}
	
	boolean containsMethod(MO mo) {
		Iterator<TimestampedEntry> it = ((Iterable<TimestampedEntry>) (Iterable) this).iterator();
		while (it.hasNext()) {
			if (it.next().getMo() == mo) {
				return true;
			}
		}
		return false;
	}
	
	List<Long> getNanoTimesFor(MO mo) {
		// Null when mo has no entry; otherwise its nano times in the order the iterator yields
		// them.
		List<Long> res = null;
		
		Iterator<TimestampedEntry> it = ((Iterable<TimestampedEntry>) (Iterable) this).iterator();
		while (it.hasNext()) {
			TimestampedEntry entry = it.next();
			if (entry.getMo() == mo) {
				if (res == null) {
					res = new ArrayList<Long>();
				}
				res.add(entry.getNanoTime());
			}
		}
		return res;
	}
	
	@Override
	public void push(Object object) {
		this.push((TimestampedEntry)object);
	}
}
