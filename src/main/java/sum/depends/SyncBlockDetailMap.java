/*
 * Keeps one list of BlockState records per method description string, filled by the add methods
 * and later adjusted in place. A caller must register a description with addMethod before any add
 * method uses it, since they fetch the list and append to it. Records are found again by byte
 * offset: updateOffset, setMonitorEnterExit, findMonitorStart and mergeUnlock each act on the
 * first record with a given offset. addMonitorExit copies context, snapshot and label from the
 * matching monitor enter record, and negated offsets hide records from the offset lookups.
 */
package sum.depends;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Storage for Synchronized Block Data.
 */
class SyncBlockDetailMap {
	/**
	 * Sync block details per method description.
	 */
	private HashMap<String, ArrayList<BlockState>> blockDetails;

	//--------------------------------------------------------------------------------
	/**
	 * Constructor.
	 */
	protected SyncBlockDetailMap() {
		// Lists are created only by addMethod; every add method below needs it to have run for
		// the description.
		blockDetails = new HashMap<>();

	}

	//--------------------------------------------------------------------------------

	protected void addLockDetail(String methodDescription, int lastBlockLength, int newDestination, MSBDTEnum kind,
			FrameStack triggerStack, FrameSnapshot state1, int lineNumber) {
		// Requires addMethod first; a null list makes add throw NullPointerException.
		ArrayList ary = blockDetails.get(methodDescription);
		// Only block length, kind, trigger stack, destination and line number are filled; the
		// other positional slots hold -1 or null.
		BlockState msbd = new BlockState(-1, lastBlockLength, -1, -1, -1, kind, triggerStack, -1, -1,
			newDestination, -1, -1, null, lineNumber);

		// setState is skipped for a null snapshot, so the stored record keeps whatever state the
		// constructor gave it.
		if (state1 != null) {
			msbd.setState(state1);
		}
		ary.add(msbd);
		blockDetails.put(methodDescription, ary);

	}

	//--------------------------------------------------------------------------------

	protected void addCatch(String methodDescription, int blockStart, int byteOffset, int lineNumber) {
		ArrayList ary = blockDetails.get(methodDescription);
		// The catch record is tagged CATCH and carries no context or snapshot.
		ary.add(new BlockState(-1, blockStart, -1, byteOffset, -1, MSBDTEnum.CATCH, null, -1, -1, -1, -1, -1, null,
			lineNumber));
		blockDetails.put(methodDescription, ary);
	}

	//--------------------------------------------------------------------------------

	protected void addUnlock(String methodDescription, int blockStart, int byteOffset, int monitorBasedIf, int labelIf,
			MSBDTEnum type, FrameStack context, int longOffset, String label, int destination, int gotoTarget, FrameSnapshot state1,
			int lineNumber, boolean isFinallyOnly, String pendingName) throws Exception {
		ArrayList ary = blockDetails.get(methodDescription);
		BlockState msbd = new BlockState(-1, blockStart, byteOffset, monitorBasedIf, labelIf, type, context,
			longOffset, -1, -1, destination, gotoTarget, label, lineNumber);

		if (state1 != null) {
			msbd.setState(state1);
		}
		// A finally-only unlock is marked through markMonitorExited before it is stored.
		if (isFinallyOnly) {
			msbd.markMonitorExited();
		}
		// A null pendingName leaves the record's name unset.
		if (pendingName != null) {
			msbd.setName(pendingName);
		}
		ary.add(msbd);
		blockDetails.put(methodDescription, ary);
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param methodDescription
	 * @param blockStart
	 * @param byteOffset
	 * @param monitorBasedIf
	 * @param ifTarget
	 * @param type
	 * @param context
	 * @param longOffset
	 * @param label
	 * @param destination
	 * @param gotoTarget
	 * @param state1
	 * @param lineNumber
	 */
	protected void addDetail(String methodDescription, int blockStart, int byteOffset, int monitorBasedIf, int ifTarget,
			MSBDTEnum type, FrameStack context, int longOffset, String label, int destination, int gotoTarget, FrameSnapshot state1,
			int lineNumber) throws Exception {
		ArrayList ary = blockDetails.get(methodDescription);
		BlockState msbd = new BlockState(-1, blockStart, byteOffset, monitorBasedIf, ifTarget, type, context,
			longOffset, -1, -1, destination, gotoTarget, label, lineNumber);

		// The snapshot is stored as the same object here, while addMonitorExit stores a new
		// FrameSnapshot built from the enter's snapshot.
		if (state1 != null) {
			msbd.setState(state1);
		}
		ary.add(msbd);
		blockDetails.put(methodDescription, ary);
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param methodDescription
	 * @param blockStart
	 * @param byteOffset
	 * @param ifTarget
	 * @param destination
	 * @param type
	 * @param lineNumber
	 */
	protected void addMonitorExit(String methodDescription, int blockStart, int byteOffset, int ifTarget, int destination,
			MSBDTEnum type, int lineNumber) throws Exception {

		// Defaults used when no monitor enter matches: no context, label or snapshot, longOffset
		// -1, and the passed type stays unchanged.
		FrameStack context = null;
		int longOffset = -1;
		MSBDTEnum parentType = MSBDTEnum.NONE;
		String label = null;
		FrameSnapshot state1 = null;

		// Highest byte offset seen so far; starting at -1 lets any non-negative offset of a
		// matching enter win.
		int fLongOffset = -1;
		//Take context, state and label from the matching monitor enter with the highest byte offset.
		ArrayList<BlockState> ary = blockDetails.get(methodDescription);
		// A null list throws NullPointerException here, as in the add methods.
		for (BlockState msbd : ary) {
			if (msbd.getElseTarget() != ifTarget) {
				continue;
			}
			if (!(msbd.type == MSBDTEnum.MONITORENTER || msbd.type == MSBDTEnum.MONITORENTER_LOCKQUESTION)) {
				continue;
			}

			// parentType follows the last matching record in list order, not the one with the
			// highest offset.
			parentType = msbd.type;
			int lOffset = msbd.getByteOffset();
			// A negated multiple of 100 counts as positive for the comparison, e.g. -300 counts as
			// 300; other negative offsets stay negative and never beat the -1 start.
			if (lOffset < 0 && ((lOffset % 100) == 0)) {
				lOffset = lOffset * -1;
			}
			// Strictly greater, so among equal offsets the first matching record in the list
			// supplies context, snapshot, longOffset and label.
			if (lOffset > fLongOffset) {

				fLongOffset = lOffset;
				context = msbd.getContext();
				state1 = msbd.getState();
				longOffset = msbd.getLongOffset();
				label = msbd.getLabel();
			}

		}

		// A lock-question enter turns the exit into the lock-question variant; any other enter
		// type keeps the type passed in.
		if (parentType == MSBDTEnum.MONITORENTER_LOCKQUESTION) {
			type = MSBDTEnum.BLOCK_MONITOR_EXITED_LOCKQUESTION;
		}
		//A negative multiple of 100 as byte offset refers to an earlier block, which gets removed.
		if (byteOffset < 0 && (byteOffset % 100) == 0) {

			// E.g. byteOffset -300 gives marker 3, and the first record whose byte offset is 3 is
			// removed.
			int marker = (byteOffset / 100) * -1;
			if (marker != 0) {
				for (BlockState blockDetail : ary) {

					if (blockDetail.getByteOffset() == marker) { //find a matching block .
						// Breaking right after the removal stops the for-each, which would
						// otherwise throw ConcurrentModificationException on the changed list.
						ary.remove(blockDetail);
						break;
					}

				}

			}
		}

		BlockState msbd = new BlockState(blockStart, byteOffset, ifTarget, destination, -1, type, context, longOffset,
			-1, -1, -1, lineNumber, null, -1);

		// The label comes from the chosen monitor enter, or stays null if none matched.
		msbd.setLabel(label);

		if (state1 != null) {
			// A new FrameSnapshot built from the enter's snapshot is stored, not the enter's own
			// object.
			FrameSnapshot nState = new FrameSnapshot(state1);
			msbd.setState(nState);
		}

		ary.add(msbd);
		blockDetails.put(methodDescription, ary);

	}

	//--------------------------------------------------------------------------------
	protected boolean updateOffset(String methodDescription, int monitorBasedIf, int ifTarget, MSBDTEnum type) {

		boolean rval = false;
		ArrayList<BlockState> ary = blockDetails.get(methodDescription);
		// Unlike the other lookups, a missing list raises a RuntimeException naming the
		// description.
		if (ary == null) {

			throw new RuntimeException("update: expected Entry in the map for " + methodDescription);
		}

		for (BlockState msbd : ary) {
			// Only the first record with the old offset moves to ifTarget; its type is filled in
			// only while still NONE, so an earlier classification is kept.
			if (msbd.getByteOffset() == monitorBasedIf) {
				msbd.setByteOffset(ifTarget);
				if (msbd.getType() == MSBDTEnum.NONE) {
					msbd.setType(type);
				}
				rval = true;
				break;
			}
		}
		// false means no record had monitorBasedIf as its byte offset.
		return rval;
	}

	//--------------------------------------------------------------------------------

	protected ArrayList<BlockState> getDetails(String methodDescription) {

		// Returns null if addMethod was never called for this description.
		return blockDetails.get(methodDescription);
	}

	//--------------------------------------------------------------------------------

	/**
	 * @param methodDescription
	 */
	protected void addMethod(String methodDescription) {
		ArrayList<BlockState> ary = blockDetails.get(methodDescription);
		// Repeated calls keep the existing list, so records added earlier survive.
		if (null == ary) {
			ary = new ArrayList<>();
			blockDetails.put(methodDescription, ary);
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param methodDescription
	 * @param monitorExitIndex
	 */
	protected void setMonitorEnterExit(String methodDescription, int monitorExitIndex) {
		ArrayList<BlockState> ary = blockDetails.get(methodDescription);
		for (BlockState msbd : ary) {
			// Retypes the first record with this byte offset as MONITOR_ENTER_EXIT; no match
			// leaves the list unchanged.
			if (msbd.getByteOffset() == monitorExitIndex) {
				msbd.type = MSBDTEnum.MONITOR_ENTER_EXIT;
				break;
			}

		}
	}

	//--------------------------------------------------------------------------------

	/**
	 * @param methodDescription
	 * @param monitorExitIndex
	 * @return gotoTarget Marker
	 */
	protected int findMonitorStart(String methodDescription, int monitorExitIndex) {
		// Stays -1 when no record has this byte offset.
		int rval = -1;
		ArrayList<BlockState> ary = blockDetails.get(methodDescription);
		for (BlockState msbd : ary) {
			if (msbd.getByteOffset() == monitorExitIndex) {

				rval = msbd.gotoTarget;
				break;
			}
		}
		return rval;
	}

	//--------------------------------------------------------------------------------

	/**
	 * @param methodDescription
	 * @param monitorExitIndex
	 */
	protected void mergeUnlock(String methodDescription, int monitorExitIndex) {

		ArrayList<BlockState> ary = blockDetails.get(methodDescription);
		for (BlockState msbd : ary) {
			if (msbd.getByteOffset() == monitorExitIndex) {

				// Only the first record with this offset is retyped LOCK_UNLOCK; no match leaves
				// the list unchanged.
				msbd.type = MSBDTEnum.LOCK_UNLOCK;

				// Negating the offset, e.g. 42 to -42, hides the block from later lookups by 42 in
				// findMonitorStart, setMonitorEnterExit and mergeUnlock.
				msbd.setByteOffset(monitorExitIndex * -1);
				break;
			}
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param methodDescription
	 * @param firstByteOff
	 * @param counter
	 * @param type
	 */
	void addSimple(String methodDescription, int firstByteOff, int counter, MSBDTEnum type) {
		ArrayList ary = blockDetails.get(methodDescription);
		BlockState blockState1 = new BlockState(-1, firstByteOff, -1, -1, -1, type, null, -1, -1, -1, -1, -1, null,
			-1);

		// The counter is set after construction; the record carries no context or snapshot.
		blockState1.setCounter(counter);
		ary.add(blockState1);
		blockDetails.put(methodDescription, ary);
	}

	//--------------------------------------------------------------------------------
	/**
	 * @param methodDescription
	 * @param blockStart
	 * @param byteOffset
	 * @param type
	 */
	void addCall(String methodDescription, int blockStart, int byteOffset, MSBDTEnum type) {
		ArrayList ary = blockDetails.get(methodDescription);
		// Call records carry only start, offset and type, with no context, label or snapshot.
		ary.add(new BlockState(-1, blockStart, -1, byteOffset, -1, type, null, -1, -1, -1, -1, -1, null, -1));
		blockDetails.put(methodDescription, ary);
	}

}
//----------------------------------------------------------------------------------------
