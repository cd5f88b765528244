package sum.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeStamp {

	/**
	 * The current local time, for example "2026-12-17 16:29:14.051".
	 */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
