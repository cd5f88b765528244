package sum.util;

/**
 * The licence key could not be read.
 */
public class LicenseExceptionMalformedKey extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseExceptionMalformedKey(String message) {
		super(message);
	}
}
