package sum.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyExpander {

	private static final Pattern VARIABLE = Pattern.compile("%([^%]+)%");

	/**
	 * Replaces each %NAME% by the system property NAME, else the environment variable NAME; a name
	 * that is neither stays as written. "%user.home%/projects" gives "/home/me/projects".
	 */
	public static String expand(String value) {
		Matcher m = VARIABLE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String v = System.getProperty(name, System.getenv(name));
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
