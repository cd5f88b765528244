/*
 * Indexes method objects under a string key with one list per key; add appends an object only if
 * the list does not already contain it by equals.
 */
package sum.cside;

import java.util.ArrayList;
import java.util.HashMap;

public class MethodsByName {
	
	private HashMap<String, ArrayList<MO>> index;
	
	protected MethodsByName(){
	  this.index = new HashMap<>();	
	}
	
	/**
	 * Returns null for a key that was never added, not an empty list.
	 */
	public ArrayList<MO> get(String idxString){
		return this.index.get(idxString);
	}
	
	public void add(String idxString, MO mo){
	   ArrayList<MO> tmpVal = this.index.get(idxString);
	   if (null == tmpVal){
		   tmpVal = new ArrayList<>();
		   tmpVal.add(mo);
		   this.index.put(idxString, tmpVal);
	   }else{
		   if (!tmpVal.contains(mo)){
			  tmpVal.add(mo);
		   }
	   }
	}
	

}
