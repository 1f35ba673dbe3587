// Stand-in for the build-configuration helper of the wrapper's build tools: keeps the one reader
// of the app's settings file, assets/wrapper.properties (read from the app's assets through
// MainApplication.context, else from the class path).
package helpers;

import android.content.Context;

import com.mileren.wrapper.MainApplication;

import java.io.InputStream;
import java.util.Properties;

public class WrapperConfig {

    public static final String FILE = "wrapper.properties";

    public static final String VERSION_WRAPPER = "wrapper_version";
    public static final String ID_UNIQ = "id_uniq";
    public static final String ID_CHAIN = "id_chain";
    public static final String ID_LOT = "id_lot";
    public static final String DOWNLOAD_OBB = "download_obb";

    private static Properties properties;

    /**
     * The setting of that name, or null when the file does not set it.
     */
    public static String read(String key) {
        Properties settings = load();
        String value = settings.getProperty(key);
        return (value == null) ? null : value.trim();
    }

    private static synchronized Properties load() {
        if (properties != null) {
            return properties;
        }
        Properties loaded = new Properties();
        InputStream stream = null;
        try {
            Context context = MainApplication.context;
            if (context != null) {
                stream = context.getAssets().open(FILE);
            }
        } catch (Exception e) {
            stream = null;
        }
        if (stream == null) {
            stream = WrapperConfig.class.getClassLoader().getResourceAsStream(FILE);
        }
        if (stream == null) {
            // Not readable yet (no application context): do not keep the empty result.
            return loaded;
        }
        try {
            loaded.load(stream);
        } catch (Exception e) {
            return loaded;
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        properties = loaded;
        return properties;
    }
}
