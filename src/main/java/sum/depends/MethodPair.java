package sum.depends;

import sum.cside.MO;

/**
 * Two method objects with an index.
 *
 */
class MethodPair {
	/**
	 * Fields are package-visible and set only by the constructor here.
	 */
	MO first;
	int index;
	MO second;

	protected MethodPair(MO first1, int index1, MO second1) {
		super();
		this.first = first1;
		this.index = index1;
		this.second = second1;
	}
}
//----------------------------------------------------------------------------------------
