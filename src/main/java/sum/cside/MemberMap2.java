package sum.cside;

import java.util.HashMap;

public class MemberMap2 {
	
	HashMap<String, ValueMember> members = null;
	
	public MemberMap2(){
	  this.members = new HashMap<>();	
	}
	
	

	void put4(String klsTyp, ValueMember mo) {
		this.members.put(klsTyp, mo);
		
	}
	
	public HashMap<String, ValueMember> getMembers(){
		return this.members;
	}
	
}
