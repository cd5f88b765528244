package sum.cside;

import java.util.HashMap;

public class MemberMap2 {
	
	HashMap<String, ValueMember> members = null;
	
	public MemberMap2(){
	  this.members = new HashMap<>();	
	}
	
	

	void put(String name, ValueMember field) {
		this.members.put(name, field);
		
	}
	
	public HashMap<String, ValueMember> getMembers(){
		return this.members;
	}
	
}
