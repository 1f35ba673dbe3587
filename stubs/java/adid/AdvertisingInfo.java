// Stand-in for the ad-id library's AdvertisingInfo: the advertising id and the limit-ad-tracking flag.
package adid;

public class AdvertisingInfo {
    private final String id;
    private final boolean limitAdTracking;

    public AdvertisingInfo(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    public String getId() {
        return id;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}
