/*
 * Holds an int index, a FrameStack and an MSBDTEnum kind in private fields set only by the
 * constructor, read through protected getters.
 */
package sum.depends;

/**
 * Data for a sync Block monitor Object.
 */
class MonitorSite {

	private int index;
	private FrameStack location;
	private MSBDTEnum kind;

	MonitorSite(int index, FrameStack location, MSBDTEnum kind) {
		super();
		this.index = index;
		this.location = location;
		this.kind = kind;
	}

	protected int getVarIndex() {
		return index;
	}

	protected FrameStack getEntry() {
		return location;
	}

	protected MSBDTEnum getState() {
		return kind;
	}
}
