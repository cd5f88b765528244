package sum.depends;

import java.util.HashMap;

import sum.util.StringAndInt;
import sum.util.StringIntValue;

/**
 * Table for mapping a String with an integer, in reference to a mTable entry.
 *
 *
 */
public class StringAndIntTable {
	/**
	 * Declared with StringAndInt values, but only StringIntValue instances are put, through raw
	 * casts. get relies on this when casting back.
	 */
	private final HashMap<Integer, StringAndInt> entries;

	/**
	 * Constructor.
	 */
	public StringAndIntTable() {
		entries = new HashMap<>();
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param objId
	 * @param type
	 */
	public void putValue(int objId, int type) {
		((HashMap) entries).put(objId, new StringIntValue(null, type));
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param objId
	 * @param type
	 * @param name
	 */
	public void putNamed(int objId, int type, String name) {
		((HashMap) entries).put(objId, new StringIntValue(name, type));
	}
	//--------------------------------------------------------------------------------

	/**
	 * @param objId
	 * @return stringAndInt
	 */
	public StringIntValue get(int objId) {
		// Returns null for an unknown objId; a later put for the same objId replaces the earlier
		// entry.
		return (StringIntValue) entries.get(objId);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Clear the table
	 */
	void clear() {
		entries.clear();
	}
	int size() {
		return entries.size();
	}
	//--------------------------------------------------------------------------------
}
