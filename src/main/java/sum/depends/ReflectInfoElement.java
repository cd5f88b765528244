package sum.depends;

/**
 * Information about a member accessed by reflection.
 * 
 *
 */
class ReflectInfoElement {

	/**
	 * owner, name and valueIndex come from the constructor. FieldAccessTracker reads pendingValue,
	 * valueIndex, owner and name directly.
	 */
	String owner;
	String name;
	int pendingValue;
	int valueIndex;
	int key;
	int priority;
	int extraValue;
	/**
	 * Only simple elements expose valueIndex through getArrayRef.
	 */
	boolean isSimple;

	//--------------------------------------------------------------------------------

	/**
	 * @param owner1
	 * @param name1
	 * @param valueIndex1
	 * @param isSimple
	 */
	ReflectInfoElement(String owner1, String name1, int valueIndex1, boolean isSimple) {
		super();
		this.owner = owner1;
		this.name = name1;
		this.valueIndex = valueIndex1;
		this.isSimple = isSimple;
		// -1 marks pendingValue and key as unassigned. priority and extraValue start at 0, which
		// getVarRef treats as absent.
		pendingValue = -1;
		key = -1;
		priority = 0;
		extraValue = 0;
	}

	//--------------------------------------------------------------------------------

	/**
	 * @param priority1
	 */
	void setPriority(int priority1) {
		this.priority = priority1;

	}

	//--------------------------------------------------------------------------------

	/**
	 * @return priority.
	 */
	int getPriority() {
		return priority;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param extraValue1
	 */
	void setExtraValue(int extraValue1) {
		this.extraValue = extraValue1;
	}

	//--------------------------------------------------------------------------------

	/**
	 * @return extraValue
	 */
	int getExtraValue() {
		return extraValue;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param pendingValue1
	 */
	void setPendingValue(int pendingValue1) {
		this.pendingValue = pendingValue1;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param key1
	 */
	void setKey(int key1) {
		this.key = key1;

	}

	//--------------------------------------------------------------------------------
	/**
	 * @return key
	 */
	int getKey() {
		return key;
	}

	//--------------------------------------------------------------------------------

	/**
	 * @return isSimple.
	 */
	boolean isSimple() {
		return isSimple;
	}

	//--------------------------------------------------------------------------------

}
//----------------------------------------------------------------------------------------
