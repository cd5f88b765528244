package sum.util;

/**
 * A name with a number: a reference parameter and its slot, a field and its access kind, or an
 * opcode and its operand.
 */
public class StringAndInt {

	private final String string;
	private final int value;

	public StringAndInt(String string, int value) {
		this.string = string;
		this.value = value;
	}

	public String getStr() {
		return string;
	}

	public int getInt() {
		return value;
	}
}
