package unnamed;

import java.util.Random;

/** Licence holder information */
public class LicenseInfo
{
	private int licenceType;
	private String licenceHolder;
	private String customerId;
	private int licenceCode;

	public LicenseInfo() {};
	public LicenseInfo(String customer, int licenceType)
	{
		// Build product info
		this.licenceHolder = customer;
		// The type argument is not used; the type is always 1, so the second fixed code branch is
		// never reached.
		this.licenceType = 1;

		int code;
		// Set unique code
		if(this.licenceHolder.equals("vendor.example") && this.licenceType == 1) {
			code = 0x01db;
		} else if(this.licenceHolder.equals("partner.example") && this.licenceType == 2) {
			code = 0xe9;
		} else {
			// Any other holder gets a random code, which changes every time one is built.
			Random r = new Random();
			code = r.nextInt();
		}
		this.licenceCode = code;
	}

	/** Set customer identifier */
	public void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	/** Get licence type */
	public int getLicenceType() {return this.licenceType;}

	public String getLicenceHolder()
	{
		return this.licenceHolder;
	}

	public String getCustomerId()
	{
		return this.customerId;
	}

	/** Get code for the licence holder */
	public int getLicenceCode()
	{
		return this.licenceCode;
	}
}
