/*
 * Holds one network status reading in public fields; toString comma-joins all but name, with nulls
 * printing "null".
 */
package unnamed;

/**
 * Network status record.
 */
public final class StatusRecord
{
	public String name;
	public Integer cellId;
	public String operator;
	public String timestamp;
	public String region;
	public String latitude;
	public String longitude;

	public final String toString()
	{
		return region+","+latitude+","+cellId+","+operator+","+longitude+","+timestamp;
	}
}
