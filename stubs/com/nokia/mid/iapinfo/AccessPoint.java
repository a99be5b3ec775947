// Stand-in for the Nokia phone API com.nokia.mid.iapinfo.AccessPoint, which no registry serves:
// only the members app.ItemBinding calls. IAPInfo hands none out (a phone with no access points).
package com.nokia.mid.iapinfo;

public class AccessPoint {
    private final String name;

    AccessPoint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The URL made to go through this access point; here it is left as it is. */
    public String getURL(String url) {
        return url;
    }
}
