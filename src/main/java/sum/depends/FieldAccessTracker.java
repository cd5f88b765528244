package sum.depends;

import java.util.ArrayList;

/**
 * Tracker for a field accessed by reflection APIs.
 *
 *
 */
class FieldAccessTracker {

	/**
	 * Only exact names count; isGetter and isSetter compare with equals after a prefix
	 * check.
	 */
	private static final String[] getterNames =
		{ "get", "getBoolean", "getByte", "getChar", "getDouble", "getFloat", "getInt", "getLong", "getShort" };
	private static final String[] setterNames =
		{ "set", "setBoolean", "setByte", "setChar", "setDouble", "setFloat", "setInt", "setLong", "setShort" };

	private ArrayList<ReflectInfoElement> reflectInfos = null;
	private ArrayList<SourceInfo> pendingEntries = null;
	/**
	 * matchId and altMatchId of 0 mean no owner is set; className is set and cleared together with
	 * them.
	 */
	private int matchId;
	private int altMatchId;
	/**
	 * -1 means nothing is selected; each index points into its own list.
	 */
	private int pendingIndex;
	private int resultIndex;
	private String className;


	//--------------------------------------------------------------------------------

	FieldAccessTracker() {
		reflectInfos = new ArrayList<>();
		pendingEntries = new ArrayList<>();
		matchId = 0;
		altMatchId = 0;
		pendingIndex = -1;
		resultIndex = -1;
	}

	//--------------------------------------------------------------------------------

	/**
	 * @param objId
	 * @param column
	 * @param startLine
	 * @return true, if this matched and was added into the pending.
	 */
	boolean recordForName(int objId, int column, int startLine) {
		boolean rval = false;
		// Either id matches. Because both ids fall back to 0, an objId of 0 matches while no owner
		// is set, and the entry then gets a null source name.
		if (objId == matchId || (objId == altMatchId)) {
			SourceInfo sInfo = new SourceInfo(startLine);
			sInfo.setSourceName(className);
			sInfo.setColumn(column);
			// A match consumes the owner, so the next match needs a new recordString call.
			className = null;
			matchId = 0;
			altMatchId = 0;
			pendingEntries.add(sInfo);
			rval = true;
		}
		return rval;
	}

	//--------------------------------------------------------------------------------

	void recordClassRef(int column, int startLine) {
		// Entry without a source name; unlike recordForName, the owner state is left
		// untouched.
		SourceInfo sInfo = new SourceInfo(startLine);
		sInfo.setColumn(column);
		pendingEntries.add(sInfo);
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param matchId1
	 */
	void advance(int matchId1) {
		// This only acts while an owner is set. An id above matchId drops matchId. className is
		// dropped only once the id also passes altMatchId: with ids 5 and 9 and matchId1 7, the
		// owner stays reachable through 9.
		if (className != null) {
			if (matchId1 > matchId) {
				matchId = 0;
			}
			if (matchId1 > altMatchId) {
				altMatchId = 0;
				className = null;
			}
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param sourceName
	 * @param mTableIndex
	 * @param altMatchIndex
	 */
	void recordString(String sourceName, int mTableIndex, int altMatchIndex) {
		className = sourceName;
		matchId = mTableIndex;
		altMatchId = altMatchIndex;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param line
	 * @param column
	 * @return true if found a match.
	 */
	boolean storeClassRef(int line, int column) {
		boolean isFound = false;
		// Only the first entry with this column gets the line; later entries with the same column
		// stay unchanged.
		for (SourceInfo sInfo : pendingEntries) {
			if (sInfo.column == column) {
				sInfo.setLine(line);
				isFound = true;
				break;
			}
		}
		return isFound;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param sourceFile
	 */
	void setFieldName(String sourceFile) {

		// Requires a selection from loadClassRef; with pendingIndex -1 the get throws
		// IndexOutOfBoundsException.
		SourceInfo sInfo = pendingEntries.get(pendingIndex);
		sInfo.setSourceFile(sourceFile);
	}

	//--------------------------------------------------------------------------------
	/**
	 * @return true, if currently selected Pending is not -1
	 */
	boolean expectsFieldName() {
		return (pendingIndex != -1);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Selects a pending entry, which matches the passed line.
	 * @param line
	 * @return true, if entry is found and selected.
	 */
	boolean loadClassRef(int line) {
		boolean isFound = false;
		int len = pendingEntries.size();
		// The first entry with the line wins; on no match the previous selection is kept.
		for (int i = 0; i < len; i++) {
			if (pendingEntries.get(i).line == line) {
				pendingIndex = i;
				isFound = true;
				break;
			}
		}
		return isFound;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @return true, if reflectInfos is empty
	 */
	boolean isFieldNameIdle() {
		return reflectInfos.isEmpty();
	}

	//--------------------------------------------------------------------------------
	/**
	 * @return true, if pending is empty. 
	 */
	boolean isClassRefIdle() {
		return pendingEntries.isEmpty();
	}

	//--------------------------------------------------------------------------------

	void reset() {
		reflectInfos.clear();
		pendingEntries.clear();
		pendingIndex = -1;
		resultIndex = -1;
		matchId = 0;
		altMatchId = 0;
		className = null;
	}
	//--------------------------------------------------------------------------------

	/**
	 * @param kind
	 * @param offset
	 * @param fallBack
	 * @param fallbackLine
	 */
	void recordFieldLookup(int kind, int offset, boolean fallBack, int fallbackLine) {
		if (pendingIndex != -1) { //We have pending source information.
			SourceInfo sInfo = pendingEntries.get(pendingIndex);
			ReflectInfoElement rInfoElem =
				new ReflectInfoElement(sInfo.sourceName, sInfo.sourceFile, sInfo.startLine, false);
			rInfoElem.setKey(kind);
			// The offset goes into priority here but into extraValue on the fallback path, so
			// getVarRef returns it negated for fallback entries.
			rInfoElem.setPriority(offset);
			reflectInfos.add(rInfoElem);
			pendingIndex = -1;
		} else if (fallBack) {
			//No pending source information: add a placeholder entry.
			ReflectInfoElement rInfoElem = new ReflectInfoElement("null", "null", fallbackLine, false);
			// The literal string "null", not a null reference, fills owner and name. Without a
			// selection and without fallBack, nothing is added.
			rInfoElem.setKey(kind);
			rInfoElem.setExtraValue(offset);
			reflectInfos.add(rInfoElem);
		}
	}

	//--------------------------------------------------------------------------------

	void recordDeclaredFields(int kind) {
		if (pendingIndex != -1) { //We have pending source information.
			// getArrayRef returns valueIndex only for simple entries. Without a selection,
			// nothing is added.
			SourceInfo sInfo = pendingEntries.get(pendingIndex);
			ReflectInfoElement rInfoElem =
				new ReflectInfoElement(sInfo.sourceName, sInfo.sourceFile, sInfo.startLine, true);
			rInfoElem.setKey(kind);
			reflectInfos.add(rInfoElem);
			pendingIndex = -1;
		}
	}

	//--------------------------------------------------------------------------------

	/**
	 * @param pendingValue
	 * @param kind
	 * @return true if found a match.
	 */
	boolean storeFieldRef(int pendingValue, int kind) {
		boolean isFound = false;
		// Only the first element with this key gets the value.
		for (ReflectInfoElement rInfo : reflectInfos) {
			if (rInfo.getKey() == kind) {
				rInfo.setPendingValue(pendingValue);
				isFound = true;
				break;
			}
		}
		return isFound;
	}

	//--------------------------------------------------------------------------------

	/**
	 * @param dependencyIndex
	 */
	void loadFieldRef(int dependencyIndex) {
		int len = reflectInfos.size();
		ArrayList<Integer> result = null;
		for (int i = 0; i < len; i++) {
			if (reflectInfos.get(i).pendingValue == dependencyIndex) {
				if (result == null) {
					result = new ArrayList<>();
				}
				result.add(i);
			}
		}

		// The highest priority wins and ties keep the earlier element. Starting at -1 means
		// negative priorities are never chosen, and if nothing qualifies resultIndex keeps its
		// previous value.
		int priority = -1;
		if (result != null) {
			for (Integer ind : result) {
				ReflectInfoElement element = reflectInfos.get(ind);
				int elPriority = element.getPriority();
				if (elPriority > priority) {
					priority = elPriority;
					resultIndex = ind;
				}
			}
		}
	}

	//--------------------------------------------------------------------------------

	static boolean isGetter(String name) {

		boolean rval = false;
		// The prefix check only skips the loop for other names; a null name throws
		// NullPointerException.
		if (name.startsWith("get")) {
			for (int j = 0; j < getterNames.length; j++) {
				if (name.equals(getterNames[j])) {
					rval = true;
					break;
				}
			}
		}
		return rval;
	}

	//--------------------------------------------------------------------------------

	static boolean isSetter(String name) {

		boolean rval = false;
		if (name.startsWith("set")) {
			for (int j = 0; j < setterNames.length; j++) {
				if (name.equals(setterNames[j])) {
					rval = true;
					break;
				}
			}
		}
		return rval;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @return owner and name of the selected entry as internal name, or null if none is selected.
	 */
	String getFieldName() {
		String result = null;
		ReflectInfoElement rInfo = getCurrent();
		if (rInfo != null) {
			// Dots are replaced after joining, so dots in the name become slashes too. For
			// example, owner a.b.C and name f give a/b/C/f.
			result = rInfo.owner + "/" + rInfo.name;
			result = result.replace('.', '/');

		}
		return result;
	}

	//--------------------------------------------------------------------------------

	String getClassName() {
		// Requires a selection; with resultIndex -1 this throws IndexOutOfBoundsException.
		return reflectInfos.get(resultIndex).name;
	}

	//--------------------------------------------------------------------------------

	/**
	 * @param rInfo
	 * @return the priority, or else the negated extra value.
	 */
	int getVarRef(ReflectInfoElement rInfo) {
		int varOffSet = rInfo.getPriority();
		int tOff = rInfo.getExtraValue();
		// A priority of 0 falls back to the negated extra value, e.g. priority 0 and extra 12 give
		// -12; both 0 give 0.
		if (varOffSet == 0) {
			if (tOff != 0) {
				varOffSet = tOff * -1;
			}

		}
		return varOffSet;
	}

	//--------------------------------------------------------------------------------

	ReflectInfoElement getCurrent() {
		if (resultIndex > -1) {
			return reflectInfos.get(resultIndex);
		} else {
			return null;
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * @return the value index of the selected entry if it is simple, else -1.
	 */
	int getArrayRef() {
		// A non-simple selection and no selection both give -1.
		int offSet = -1;
		if (resultIndex > -1) {
			ReflectInfoElement prInfo = reflectInfos.get(resultIndex);
			if (prInfo.isSimple()) {
				offSet = prInfo.valueIndex;
			}
		}
		return offSet;
	}

	//--------------------------------------------------------------------------------

}
