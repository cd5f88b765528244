package sum.jli.instrumentor;

import java.util.EventListener;

/**
 * License listener interface
 * Allows to react on license-related events
 *
 */
public interface LicenseListener extends EventListener {
	/**
	 * React on a license event
	 * @param e
	 */
	public void onLicenseEvent(LCEvent e);
}
