// Stand-in for the maker's device-identifier helper: the device's Android id.
package helpers;

import android.content.Context;
import android.provider.Settings;

public class IdentifierProvider {

    public static String getIdentifier(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }
}
