package app;

import unnamed.BaseMidlet;
import unnamed.BuildInfo;
import unnamed.DisplayHost;
import unnamed.LicenceManager;
import unnamed.NetDetectView;

/**
 * Supplies the IAP-aware platform and the NetDetectView controller; the static block fills in
 * build identification before either is created.
 */
public class NetDetect extends BaseMidlet {

    // Build identification.
    static {
        BuildInfo.suffix = "NetDetectNoSign";
        BuildInfo.buildDate = Integer.parseInt("20150219");
        BuildInfo.buildNumber = Integer.parseInt("1649");
    }

    protected final DisplayHost createPlatform() {
        return new IapSupport(this);
    }

    protected final LicenceManager createController(DisplayHost host) {
        return new NetDetectView(host);
    }
}
