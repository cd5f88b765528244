/*
 * Maps a method hash to its name, signature, owner class and enabled flag, keeping the first entry
 * added for each hash; lookups return only the flag.
 */
package sum.cside;

import java.util.HashMap;

public class MethodInfoMap {

	private HashMap<Integer, TaggedValue> methodInfos = null;

	protected MethodInfoMap() {
	   this.methodInfos = new HashMap<>();	
	}
	
	public void addMethodInfo(int fqh, String methodName, String methodSig, String ownerClass , boolean isEnabled){
		if (!(this.methodInfos.containsKey(fqh))){
			TaggedValue tv = new TaggedValue(methodName, methodSig, ownerClass, isEnabled);
		    this.methodInfos.put(fqh, tv);
		}
	}
	
	protected boolean isEmpty(){
		return methodInfos.isEmpty();
	}
	
	/**
	 * Returns null for a hash that was never added, so callers can tell an unknown method from a
	 * disabled one.
	 */
	Boolean findMethodInfo(int fqh){
		Boolean methodEnabled = null;
		TaggedValue tv = this.methodInfos.get(fqh);
		if (null != tv){
			methodEnabled = tv.isEnabled();
		}
		
		return methodEnabled;
	}	
		
}
