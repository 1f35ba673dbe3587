// Stand-in for the ad-id library's AdvertisingIdFetcher: asks Google's AdvertisingIdClient (the ad
// service stand-in) off the calling thread and hands back a Future of AdvertisingInfo.
package adid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AdvertisingIdFetcher {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "adid-fetcher");
        thread.setDaemon(true);
        return thread;
    });

    public static Future<?> fetch(final Context context) {
        return EXECUTOR.submit(() -> {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdvertisingInfo(info.getId());
        });
    }
}
