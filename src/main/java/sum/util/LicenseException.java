/*
 * Checked exception for licence failures; throwLicenseException always throws one carrying the
 * given message.
 */
package sum.util;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException() {
		super();
	}

	public LicenseException(String message) {
		super(message);
	}

	public static void throwLicenseException(String message, int code) throws LicenseException {
		throw new LicenseException(message);
	}
}
