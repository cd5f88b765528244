/*
 * Remembers keys made of a method's fully qualified hash string followed by a number, accepting
 * each key once until clear is called.
 */
package sum.cside;

import java.util.HashSet;

class UniqueKeySet {

	private final HashSet<String> keys;
	
	UniqueKeySet(){
	    this.keys = new HashSet<>();	
	}
	
	private String buildKey(MO mo, int key){
	    StringBuilder keyBuilder = new StringBuilder(mo.getFullyQualifiedHashString());
	    keyBuilder.append(String.valueOf(key));
	    return keyBuilder.toString();
	}
	
	/**
	 * Returns false without recording anything when prior is non-null; otherwise returns true only
	 * the first time the key is seen.
	 */
	boolean addIfAbsent(Object prior, MO mo, int key){
		return (prior != null)?false:add(buildKey(mo, key));
	}
	
	void clear(){
		this.keys.clear();
	}
	
	private boolean add(String k){
		return this.keys.add(k);
	}
}
