/*
 * Holds a ThreadState together with a name; both fields are package-visible and set once by the
 * constructor.
 */
package sum.depends;

/**
 * Data for member Binding.
 */
class MemberBinding {
	ThreadState threadState;
	String name;

	/**
	 * @param threadState1
	 * @param name
	 */
	MemberBinding(ThreadState threadState1, String name) {
		super();
		this.threadState = threadState1;
		this.name = name;
	}

	ThreadState getThreadState() {
		return threadState;
	}

}
//----------------------------------------------------------------------------------------
