package sum.util;

/**
 * The licence key was not accepted.
 */
public class LicenseExceptionAuthent extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseExceptionAuthent(String message) {
		super(message);
	}
}
