package sum.depends;

/**
 * Data for member Binding.
 */
class MemberBinding {
	/**
	 * Pairs a ThreadState with a name; both fields are package-visible and mutable.
	 */
	ThreadState memberRef;
	String name;

	/**
	 * @param memberRef1
	 * @param name
	 */
	MemberBinding(ThreadState memberRef1, String name) {
		super();
		this.memberRef = memberRef1;
		this.name = name;
	}

	ThreadState getMemberRef() {
		return memberRef;
	}

}
//----------------------------------------------------------------------------------------
