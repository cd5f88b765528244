package sum.util;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public LicenseException() {
		super();
	}

	public LicenseException(String message) {
		super(message);
	}

	public static void throwLicenseException(String message, int code) throws LicenseException {
		LicenseException e = new LicenseException(message);
		e.code = code;
		throw e;
	}
}
