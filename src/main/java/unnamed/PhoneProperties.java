/*
 * Looks up phone network values by trying several device-specific system property keys for each
 * local name, in a fixed order. The table from local name to key array is filled once in the
 * static block. getIntProperty and getParenthesizedValue both read through getProperty and then
 * parse the text before, or inside, the first parenthesis.
 */
package unnamed;

import java.util.Hashtable;

public final class PhoneProperties {
	/**
	 * Raw table from a local name String to a String[] of system property keys.
	 */
	private static Hashtable propertyMap = new Hashtable();

	/** Mapping of local names to actual OEM ones */
	static {
		String[] cellIdProps = {
			"Cell-ID", "CellID", "CELLID","com.nokia.mid.cellid",
			"com.sonyericsson.net.cellid","phone.cid", "com.samsung.cellid",
			"com.siemens.cellid","Siemens.CID","com.lge.net.cellid", "cid"};

		propertyMap.put("Cell ID", cellIdProps);

		String[] networkProps = {"com.nokia.mid.networkid", "com.lge.net.cmnc"};
		propertyMap.put("Network", networkProps);
		String[] sim1NetworkProps = {"com.nokia.multisim.networkid.sim1"};
		propertyMap.put("Sim1 Network", sim1NetworkProps);
		String[] sim2NetworkProps = {"com.nokia.multisim.networkid.sim2"};
		propertyMap.put("Sim2 Network", sim2NetworkProps);

		String[] signalProps = {"com.nokia.mid.networkavailability"};
		propertyMap.put("Signal", signalProps);
		String[] sim1SignalProps = {"com.nokia.multisim.networkavailability.sim1"};
		propertyMap.put("Sim1 Signal", sim1SignalProps);
		String[] sim2SignalProps = {"com.nokia.multisim.networkavailability.sim2"};
		propertyMap.put("Sim2 Signal", sim2SignalProps);

		String[] signalStrengthProps = {"com.nokia.mid.networksignal", "com.lge.net.rssi"};
		propertyMap.put("Signal Strength", signalStrengthProps);
		String[] sim1SignStrengthProps = {"com.nokia.multisim.networksignal.sim1"};
		propertyMap.put("Sim1 Signal Strength", sim1SignStrengthProps);
		String[] sim2SignStrengthProps = {"com.nokia.multisim.networksignal.sim2"};
		propertyMap.put("Sim2 Signal Strength", sim2SignStrengthProps);

		String[] accessProps = {"com.nokia.network.access"};
		propertyMap.put("Access", accessProps);

		String[] homeProps = {"com.nokia.mid.networkstatus", "com.lge.net.isonhomeplmn"};
		propertyMap.put("Home Network", homeProps);
	}

	/** Return property, or null if not available
	 * @param name property to get */
	public static String getProperty(String name) {
		String value = null;
		String[] names = (String[])propertyMap.get(name);
		// The name must be a key put in the static block; for any other name, names is null and
		// this loop throws NullPointerException.
		for(int i=0;i<names.length;i++) {
			try {
				// The first key with a non-null value wins, so array order sets priority; an
				// exception from one key is ignored and the next key is tried.
				if((value = System.getProperty(names[i]))!= null) break;
			} catch(Exception e){}
		}
		return value;
	}

	/** Return an integer property, or -1 if not available
	 * @param name key to get */
	public static int getIntProperty(String name) {
		int value = -1;
		String str;
		if((str = getProperty(name))!= null) {
			if(str != null) {
				// Keeps only the text before any '(' and trims it, e.g. "12 (ab)" gives "12" and
				// so 12; non-numeric text leaves -1.
				int q = str.indexOf('(');
				if(q >= 0) {
					str = str.substring(0, q);
				}
				str = str.trim();
				try {
					value = Integer.parseInt(str);
				} catch(NumberFormatException e){}
			}
		}
		return value;
	}

	/** Return a property value which may include a value within parenthesis
	 * @param name property to fetch using */
	public static String getParenthesizedValue(String name) {
		String value = null;
		try {
			String str;
			if((str = getProperty(name))!= null) {
				// Takes the text between the first '(' and the next ')', e.g. "x(42)" gives "42";
				// a missing bracket or any exception, including an unknown name, gives null.
				int q = str.indexOf('(');
				if(q >= 0) {
					str = str.substring(q+1);
					q = str.indexOf(')');
					if(q >= 0)
						value = str.substring(0, q).trim();
				}
			}
		} catch(Exception e){}
		return value;
	}
}
