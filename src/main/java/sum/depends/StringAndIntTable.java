package sum.depends;

import java.util.HashMap;

import sum.util.StringAndInt;

/**
 * Table for mapping a String with an integer, in reference to a mTable entry.
 *
 *
 */
public class StringAndIntTable {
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
	public void add(int objId, int type) {
		entries.put(objId, new StringAndInt(null, type));
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param objId
	 * @param type
	 * @param name
	 */
	public void add(int objId, int type, String name) {
		entries.put(objId, new StringAndInt(name, type));
	}
	//--------------------------------------------------------------------------------

	/**
	 * @param objId
	 * @return stringAndInt
	 */
	public StringAndInt get(int objId) {
		// Returns null for an unknown objId; a later put for the same objId replaces the earlier
		// entry.
		return entries.get(objId);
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
