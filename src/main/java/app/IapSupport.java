package app;

import unnamed.BaseMidlet;
import unnamed.DefaultPlatform;

/**
 Adds support for Nokia IAP network access points to the platform.
 */
public final class IapSupport extends DefaultPlatform {
    private static Boolean cachedAvailable;

    IapSupport(BaseMidlet host) {
        super(host);
    }

    public final boolean isIapAvailable() {
        if (cachedAvailable == null) {

            // Cached as false first, so a missing class or any failure during the lookup leaves
            // the answer false and it is never retried.
            cachedAvailable = new Boolean(false);
            try {
                Class checkClass;
                // Check if we have the com.nokia.mid.iapinfo class.
                checkClass = Class.forName("com.nokia.mid.iapinfo.IAPInfo");
                if (checkClass != null) {
                    cachedAvailable = new Boolean(true);
                }
            } catch (Exception e) {
            }
        }

        // Return the found value.
        return cachedAvailable.booleanValue();
    }

    public final String[] getAccessPointNames() {

        String[] accessPoints = null;
        // Skipping the call when the IAP class is absent keeps ItemBinding's IAP references from
        // being touched on devices without it.
        if (isIapAvailable()) {
            // Only call into the IAP classes when they exist.
            accessPoints = ItemBinding.listAccessPointNames();
        }
        return accessPoints;
    }

    /**
     * The looked-up access point URL is discarded; callers always get back the URL they passed in.
     */
    public final String resolveUrl(String accessPointName, String url) {

        // The access point URL is looked up, but the given URL is returned.
        ItemBinding.accessPointUrl(accessPointName, url);
        return url;
    }
}
