/*
 * Pairs a name with an int index, both set by the constructor and read through getters.
 */
package sum.depends;

/**
 * Name and index.
 *
 */
class NamedOffset {

	private String name;
	private int index;

	NamedOffset(String name1, int index1) {
		super();
		this.name = name1;
		this.index = index1;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}
}
