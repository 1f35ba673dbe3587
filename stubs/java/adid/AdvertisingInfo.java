// Stand-in for the ad-id library's AdvertisingInfo: the advertising id.
package adid;

public class AdvertisingInfo {
    private final String id;

    public AdvertisingInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
