// Stand-in for the properties library's StoredProperties: adds the stored tracking properties (the
// workflow's wrapper-track-id and the Newton login type) to the properties Newton is set up with.
package properties;

import com.mileren.newton.SimpleObject;
import com.mileren.wrapper.preference.PreferenceStore;

public class StoredProperties {

    private static final String[][] KEYS = {
            {"wrapper-track-id", "WrapperTrackId"},
            {"newtonLoginType", "NewtonLoginType"}
    };

    public static void addTo(SimpleObject simpleObject, PreferenceStore preferences) {
        if (simpleObject == null || preferences == null) {
            return;
        }
        for (String[] key : KEYS) {
            String value = preferences.getString(key[0], null);
            if (value != null) {
                simpleObject.setString(key[1], value);
            }
        }
    }
}
