/*
 * Stack of LockRecord entries on top of FastStack, with typed push, pop, get and peek wrappers and
 * searches that compare methods by reference. It also holds a ReentrantLock that callers take and
 * release through tryLock, tryLockFor and unlock. Two counters let a reader learn through
 * hasChanged whether incrementCounter ran since its previous check.
 */
package sum.cside;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import sum.util.FastStack;

class TCS extends FastStack{
	private long[] _counters = new long[2];
	private ReentrantLock rlock = new ReentrantLock();
	
	TCS(){
		this._counters[0] = 0;
		this._counters[1] = 0;
	}
	
	public void push(LockRecord lr){
		super.push(lr);
	}
	
	@Override
	public LockRecord pop(){
		return (LockRecord)super.pop();
	}
	
	/**
	 * Joins with commas the describe() results of records that return non-null; returns null when
	 * none does.
	 */
	String describeCounters(){
		String output = null;
		StringBuilder sb = null;
		LockRecord lr = null;
		String tmp = null;
		for (Iterator<LockRecord> iter = ((Iterable<LockRecord>) (Iterable) this).iterator(); iter.hasNext();){
			lr = iter.next();
			tmp = lr.describe();
			if (null != tmp){
			  if (null == sb){
				  sb = new StringBuilder();
			  }
			  if (sb.length() > 0){
				  sb.append(",");
			  }
			  sb.append(tmp);
			}
		}
		if (null != sb){
			output = sb.toString();
		}
		return output;
	}
	
	LockRecord peekTop(){
		if (!super.empty()){
		  return (LockRecord)super.peek();
		}
		return null;
	}
	
	/**
	 * True when mo occurs at most once, including not at all; the scan stops at the second
	 * reference-equal match.
	 */
	boolean isSingleOccurrence(MO mo){
		boolean output = true;
		boolean seen = false;
		LockRecord lr = null;
		for (Iterator<LockRecord> iter = ((Iterable<LockRecord>) (Iterable) this).iterator(); iter.hasNext();){
			lr = iter.next();
			if (lr.getMethod() == mo){
				if (seen){
				   output = false;
				   break;
				}
				seen = true;
			}
		}
		return output;
	}
	
	boolean containsMethod(MO mo){
		for (Iterator<LockRecord> iter = ((Iterable<LockRecord>) (Iterable) this).iterator(); iter.hasNext();){
			if (iter.next().getMethod() == mo){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public LockRecord get(int i){
		return (LockRecord)super.get(i);
	}
	
	boolean tryLock(){
		return rlock.tryLock();
	}
	
	boolean tryLockFor(long millis) throws InterruptedException{
		return rlock.tryLock(millis, TimeUnit.MILLISECONDS);
	}
	
	void unlock(){
		this.rlock.unlock();
	}
	
	void incrementCounter(){
		this._counters[0]++;
	}
	
	/**
	 * Reports true once per batch of increments and then syncs the copy: with counters 3 and 1 it
	 * returns true and sets the copy to 3, and the next call returns false.
	 */
	boolean hasChanged(){
		boolean output = false;
		if (this._counters[0] != this._counters[1]){
			output = true;
			this._counters[1] = this._counters[0];
		}
		return output;
	}
	
	/**
	 * Routes untyped pushes through the LockRecord overload, so a non-LockRecord argument fails
	 * with ClassCastException.
	 */
	@Override
	public void push(Object o){
		push((LockRecord) o);
	}
}
