package sum.util;

/**
 * A called method: its key, the offset of the segment that calls it, and whether this was loaded.
 */
public class StrIntBool {

	private final String name;
	private final int offset;
	private final boolean flag;

	public StrIntBool(String name, int offset, boolean flag) {
		this.name = name;
		this.offset = offset;
		this.flag = flag;
	}

	public String getName() {
		return name;
	}

	public int getOffset() {
		return offset;
	}

	public boolean getFlag() {
		return flag;
	}
}
