// Stand-in for the build-configuration helper of the wrapper's build tools: gives a build setting
// by name (delegates to WrapperConfig, the one reader of assets/wrapper.properties).
package helpers;

public class ConfigProvider {

    /**
     * The setting of that name, or "" when it is not set (callers put it into text).
     */
    public static String getValue(String key) {
        String value = WrapperConfig.read(key);
        return (value == null) ? "" : value;
    }
}
