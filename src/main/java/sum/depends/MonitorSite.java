package sum.depends;

/**
 * Data for a sync Block monitor Object.
 */
class MonitorSite {

	/**
	 * Set only in the constructor; there are no setters.
	 */
	private int index;
	private FrameStack location;
	private MSBDTEnum kind;

	MonitorSite(int index, FrameStack location, MSBDTEnum kind) {
		super();
		this.index = index;
		this.location = location;
		this.kind = kind;
	}

	protected int getIndex() {
		return index;
	}

	protected FrameStack getLocation() {
		return location;
	}

	protected MSBDTEnum getKind() {
		return kind;
	}
}
