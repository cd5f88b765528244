/*
 * Maps names to ValueMember entries; put replaces any entry under the same name, and getMembers
 * hands out the map itself.
 */
package sum.cside;

import java.util.HashMap;

public class FieldMap {
	
	HashMap<String, ValueMember> members = null;
	
	public FieldMap(){
	  this.members = new HashMap<>();	
	}
	
	

	void put(String name, ValueMember field) {
		this.members.put(name, field);
		
	}
	
	public HashMap<String, ValueMember> getMembers(){
		return this.members;
	}
	
}
