/*
 * Holds a caller MO, a callee MO and an int offset between them, all set once by the protected
 * constructor.
 */
package sum.depends;

import sum.cside.MO;

/**
 * Two method objects with an index.
 *
 */
class MethodPair {
	MO caller;
	int offset;
	MO callee;

	protected MethodPair(MO first1, int index1, MO second1) {
		super();
		this.caller = first1;
		this.offset = index1;
		this.callee = second1;
	}
}
//----------------------------------------------------------------------------------------
