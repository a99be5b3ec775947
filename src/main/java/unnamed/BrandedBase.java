package unnamed;

public abstract class BrandedBase extends LicenceManager
{
	private LicenseInfo licenseInfo;

	public BrandedBase(DisplayHost midlet) {
		super(midlet);
		// Built once per instance; createDeviceInfo hands back this same object on every call, so
		// later changes to it are seen by all callers.
		this.licenseInfo = new LicenseInfo("vendor.example", 1);
	}

	public final String getVersionName() { return this.licenseInfo.getLicenceHolder();}

	protected final LicenseInfo createDeviceInfo() { return this.licenseInfo;}

	protected final String getPlatformName()
	{
		return "\nCopyright (c) 2015\nExample Vendor Co.\nAll rights reserved\n";
	}

	public final String getLogoResource(boolean isColour) {
		if(isColour)
			return "/images/islogob.png";
		else
			return "/images/islogobBW.png";
	}

}
