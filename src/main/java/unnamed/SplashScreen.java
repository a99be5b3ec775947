package unnamed;

public abstract class SplashScreen extends LicenceManager {
	private ServerInfo hostInfo;

	public SplashScreen(final DisplayHost context) {
		super(context);
		hostInfo = new ServerInfo("vendor.example", 1);
	}

	/**
	 * Returns the host name held in hostInfo, which is "vendor.example".
	 */
	public final String getAppVersion() {
		return hostInfo.host;
	}

	public final ServerInfo createConfig() {
		return hostInfo;
	}

	public final String getPlatformId() {
		return "\nCopyright (c) 2010 Example Vendor Co.\n" + "All rights reserved\n";

	}

	/**
	 * colour picks the colour logo image, otherwise the black-and-white one.
	 */
	public final String getPlatformName(final boolean colour) {
		if (colour) {
			return "/images/islogob.png";

		} else {
			return "/images/islogobBW.png";

		}
	}

}
