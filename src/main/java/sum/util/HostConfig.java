package sum.util;

/**
 * The node manager's host, from the SRV/HOST setting of Sum.cfg.
 */
public class HostConfig {

	private static HostConfig instance;

	private final String host;

	private HostConfig() {
		host = SumConfig.getInstance().getServerSetting("HOST");
	}

	public static synchronized HostConfig getInstance() {
		if (instance == null) {
			instance = new HostConfig();
		}
		return instance;
	}

	public String getHost() {
		return host;
	}
}
