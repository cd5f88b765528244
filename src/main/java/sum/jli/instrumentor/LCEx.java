package sum.jli.instrumentor;

import sum.util.LicenseException;

/*
 * Exception to indicate a license checking failure
 *
 */
@SuppressWarnings("serial")
public class LCEx extends LicenseException {

	LCEx() {
		super();
	}
}
