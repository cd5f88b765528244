package sum.depends;

/**
 * States for monitorEnter/Exit tracking.
 */
public enum eMonitorState {
	/**
	 * Declaration order fixes the ordinals; reordering changes them.
	 */
	NONE,
	ENTERED,
	POST_ENTRY,
	EXITED,
	EXITED_EXCP;
}
