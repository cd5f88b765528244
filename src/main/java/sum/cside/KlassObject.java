/*
 * Holds what is recorded about one class: its name, superclass, access, several boolean marks, its
 * fields in a FieldMap and its methods in a MethodRegistry. addMemberField also appends each final
 * field's name to finalFieldNames. That list is what joinFieldNames, getVolatileInstruInfo and
 * check_cE_INIT_NeedBeInstrumented read. The last of these returns early when the list is null,
 * and the other two expect it to exist. getVolatileInstruInfo finds methods by name and signature
 * and turns each character of a method's volatile signature into an AccessingMember taken from
 * that MO.
 */
package sum.cside;

import java.util.ArrayList;
import java.util.HashMap;

import sum.util.StringAndInt;

public class KlassObject {

		String           className       ;
	    String           superClassName  ;
	    final FieldMap    fields = new FieldMap();
	    final MethodRegistry methods = new MethodRegistry();
	    /**
	     * Names of the final fields only, in insertion order. Stays null until
	     * the first one is added.
	     */
	    ArrayList<String> finalFieldNames;
	    boolean          volatileOrFinalFields;
	    boolean isFinal   ;
	    boolean classLoader ;
	    boolean thread;
	    boolean lock;
	    boolean condition;
	    AccessEnum    classAccess  ;
	    
	    public final String getClassName() {
	    	return this.className;
	    }
	    
	    int classNameLength() {
	    	return this.className.length();
	    }
	    
	    public final FieldMap getKlassFields() {
	    	return this.fields;
	    }
	    
	    public final MethodRegistry getKlassMethods() {
	    	return this.methods;
	    }
	    
	    /**
	     * A final field's name is appended on every call, so adding the same final field twice
	     * lists its name twice; non-final fields only go into the map.
	     */
	    public final void addMemberField(ValueMember f) {
	    	this.fields.put(f.getName(), f);
	    	if (f.isFinal()) {
	    		if (this.finalFieldNames == null) {
	    			this.finalFieldNames = new ArrayList<String>();
	    		}
	    		this.finalFieldNames.add(f.getName());
	    	}
	    }
	    
	    public final void addKlassMethod(MO mo) {
	    	this.methods.register(mo);
	    }
	    
	    public final void setClassName(String cn) {
	    	this.className = cn;
	    }
	    
	    public void setClassSuperClass(String csc) {
	    	this.superClassName = csc;
	    }
	    
	    public final  String getClassSuperClass() {
	    	return this.superClassName;
	    }
	    
	    public final void setClassAccess(AccessEnum ca) {
	    	this.classAccess = ca;
	    }
	    
	    public final void setIsFinal(boolean isClassFinal) {
	    	this.isFinal = isClassFinal ;
	    }
	    
	    public final void setIsClassLoader(boolean b) {
	    	this.classLoader = b;
	    }
	    
	    public final boolean getIsClassLoader() {
	    	return this.classLoader;
	    }
	    
	    public final void setIsThread(boolean b) {
	    	this.thread = b;
	    }
	    
	    boolean isThread() {
	    	return this.thread;
	    }

	    public final void setIsLock(boolean b) {
	    	this.lock = b;
	    }
	    
	    boolean isLock() {
	    	return this.lock;
	    }
	    
	    public final void setIsCondition(boolean b) {
	    	this.condition = b;
	    }
	    
	    public final boolean getIsCondition() {
	    	return this.condition;
	    }
	    
	    /**
	     * One-way flag: nothing in this class clears it once set.
	     */
	    public void setVolatileOrFinalFieldsPresent() {
	    	this.volatileOrFinalFields = true;
	    }
	    
	    public boolean hasVolatileOrFinalFields() {
	    	return this.volatileOrFinalFields;
	    }
	    
	    // ASSERT: finalFieldNames != null
	    String joinFieldNames() {
	    	// Joins the final field names with commas and no spaces, so [a, b] gives "a,b" and a
	    	// single name gives itself.
	    	StringBuilder sb = new StringBuilder();
	  
	    	int size = this.finalFieldNames.size();
	    	for (int i = 0; i < size; i++) {
	    		if (i != 0) {
	    			sb.append(",");
	    		}
	    		sb.append(this.finalFieldNames.get(i));
	    	}
	    	return sb.toString();
	    }
	    
	    /**
	     * @return null if no matching method has a volatile signature;
	     *         on an error the result built so far
	     */
	    public final AccessingMember[] getVolatileInstruInfo(String moName, String sig) {
	    	// Every method whose name and signature match and that has a volatile signature
	    	// rebuilds result, so when several match, the last one met in map order wins.
	    	AccessingMember[] result = null;
	    	try {
		    	HashMap<Integer, MO> methods = this.methods.getMap();
		    	
		    	for (Integer moHash : methods.keySet()) {
		    		MO mo = methods.get(moHash);
		    		
		    		// Unnamed methods are skipped before equals is called on the name.
		    		if (null == mo.getMethodName())
		    			continue;
		    		
		    		if (!mo.getMethodName().equals(moName)
		    				|| !mo.getMethodSignature().equals(sig)) {
		    			continue;
		    		}
		    		String sig2 = mo.getVolatileSignature();
		    		if (sig2 == null) {
		    			continue;
		    		}

		    		// Position ix of the volatile signature is paired with the ix-th final field
		    		// name, and an 'X' leaves that slot null; "aXb" yields a three-slot array
		    		// whose middle slot is null.
		    		char[] ca = sig2.toCharArray();
		    		result = new AccessingMember[ca.length];
		    		
		    		for (int ix = 0; ix < ca.length; ix++) {
		    			if (ca[ix] == 'X')
		    				continue;
		    			result[ix] = mo.getAccessingMember(this.finalFieldNames.get(ix));
		    		}
		    	}
	    	} catch (Exception e) {
	    		// the result collected so far is returned
	    	}
	    	
	    	return result;
	    }
	    
	    /**
	     * For each non-private final field, appends the class name joined directly to the field
	     * name, with 1 for a volatile field and 0 otherwise; class "A" with volatile field "f"
	     * adds ("Af", 1). Does nothing when no final field was added.
	     */
	    final public void check_cE_INIT_NeedBeInstrumented(
				ArrayList<StringAndInt> result) {
	    	if (this.finalFieldNames == null)
	    		return;
	    	
	    	HashMap<String, ValueMember> fieldMap = this.getKlassFields().getMembers();
	    	for (String fieldName : this.finalFieldNames) {
	    		
	    		ValueMember o = fieldMap.get(fieldName);
	    		if (o.getAccess().equals(AccessEnum.PRIVATE)) {
	    			;
	    		} else {
	    			StringAndInt record = null;
	    			if (o.isVolatile()) {
	    				record = new StringAndInt(this.getClassName() + fieldName, 
	    						1);
	    			} else {
	    				record = new StringAndInt(this.getClassName() + fieldName, 
	    						0);
	    			}
	    			result.add(record);
	    		}
	    	}
		}
}
