package sum.util;

/**
 * A number with a flag: a called method's hash and whether it is propagated, or a local slot and
 * whether it was loaded.
 */
public class IntBool {

	private final int value;
	private boolean flag;

	public IntBool(int value, boolean flag) {
		this.value = value;
		this.flag = flag;
	}

	public int getInt() {
		return value;
	}

	public boolean getBool() {
		return flag;
	}

	public void setBool(boolean flag) {
		this.flag = flag;
	}
}
