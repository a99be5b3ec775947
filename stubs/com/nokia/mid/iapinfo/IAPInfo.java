// Stand-in for the Nokia phone API com.nokia.mid.iapinfo.IAPInfo, which no registry serves:
// only the members app.ItemBinding calls, behaving as a phone with no access points.
package com.nokia.mid.iapinfo;

public class IAPInfo {
    private static final IAPInfo INSTANCE = new IAPInfo();

    public static IAPInfo getIAPInfo() {
        return INSTANCE;
    }

    /** The phone's access points: none. */
    public AccessPoint[] getAccessPoints() {
        return new AccessPoint[0];
    }

    /** The access point of that name: none matches. */
    public AccessPoint getAccessPoint(String name) {
        return null;
    }
}
