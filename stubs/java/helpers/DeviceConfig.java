// Stand-in for the maker's device-configuration helper: whether telephony must not be asked (a
// device without a SIM service); the wrapper asks it by default.
package helpers;

public class DeviceConfig {

    public static boolean skipTelephony = false;
}
