/*
 * Wraps one private SharedPreferences file. Every put builds an editor change, adds a
 * last-modification stamp through stamp, and ends in save, which commits or applies depending on
 * persist. Reads go through getAll so the stored type is known, and asString, asBoolean and asLong
 * convert it. The single-argument getters throw PreferenceNotFoundException through required when
 * a key is missing. Only the put of a String value notifies OperationRegistry listeners, after the
 * write is saved.
 */
package com.mileren.wrapper.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.mileren.wrapper.action.Action;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The app's own key/value store, kept in the SharedPreferences file NAME, so it survives a restart.
 * Booleans, longs and strings keep their SharedPreferences type; doubles are kept as their decimal
 * text and lists as JSON array text (SharedPreferences has neither). Every getter converts, so
 * getString of a long or boolean gives its text and getLong/getBoolean read numeric or boolean
 * text. Each write also stamps "<key>_lastModification" with the write time in milliseconds; a
 * null value removes the key and its stamp.
 */
public class PreferenceStore {

    public static final String NAME = "Preferences";

    /**
     * Appended to a key to name its time stamp: "token" gets "token_lastModification".
     */
    public static final String LAST_MODIFICATION_SUFFIX = "_lastModification";

    public static final String KLIENTO_IS_AUTH = "kliento_is_auth";
    public static final String KLIENTO_LANDING_PAGE = "kliento_landing_page";
    public static final String KLIENTO_OPERATION_ID = "kliento_operation_id";
    public static final String KLIENTO_USER_ID = "kliento_user_id";

    public static final String SNOWPLOW_COLLECTOR_URL = "snowplowCollectorUrl";
    public static final String SNOWPLOW_REMOTE_CONFIG_URL = "snowplowRemoteConfigUrl";

    private static final String EVENT_URL = "eventUrl";
    private static final String WRAPPER_LAUNCH = "wrapperLaunchCount";

    private final SharedPreferences prefs;

    /**
     * When set, each write is on disk before put returns (commit); otherwise it is written in the
     * background (apply).
     */
    private boolean persist = false;

    public PreferenceStore(Context context) {
        // MODE_PRIVATE keeps the file to this app, and every store opened with NAME reads and
        // writes the same data.
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    // ---------------------------------------------------------------- writes

    public void put(String key, String value) {
        // Stamps the write with the current time.
        put(key, value, new Date());
    }

    public void put(String key, String value, Date lastModification) {
        SharedPreferences.Editor editor = prefs.edit();
        // A null value deletes the key and its stamp instead of storing text, and listeners then
        // receive null as the value.
        if (value == null) {
            editor.remove(key);
            editor.remove(key + LAST_MODIFICATION_SUFFIX);
        } else {
            editor.putString(key, value);
            // lastModification must be non-null whenever value is, or getTime throws.
            stamp(editor, key, lastModification.getTime());
        }
        // Listeners are told after save, so with persist set the value is on disk when they run;
        // with apply they can still read it back from memory.
        save(editor);
        OperationRegistry.notifyListeners(key, value);
    }

    /**
     * Unlike the String put, the boolean, long, double and list writes do not notify listeners.
     */
    public void put(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        stamp(editor, key, System.currentTimeMillis());
        save(editor);
    }

    public void put(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        stamp(editor, key, System.currentTimeMillis());
        save(editor);
    }

    public void put(String key, double value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Kept as text, e.g. 2.5 as "2.5", because SharedPreferences has no double type; getDouble
        // parses it back.
        editor.putString(key, Double.toString(value));
        stamp(editor, key, System.currentTimeMillis());
        save(editor);
    }

    public void put(String key, ArrayList<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
            editor.remove(key + LAST_MODIFICATION_SUFFIX);
        } else {
            // Gson writes the list as a JSON array such as ["a","b"], which getStringArrayList
            // reads back.
            editor.putString(key, new Gson().toJson(value));
            stamp(editor, key, System.currentTimeMillis());
        }
        save(editor);
    }

    /**
     * No encryption exists in this store; this is a plain put.
     */
    public void putNonCrypted(String key, String value) {
        put(key, value);
    }

    /**
     * Stores the HTTP code of a web-service action under "<ActionClassName>HttpResultCode", e.g.
     * "GetUserStatusHttpResultCode".
     */
    public void putWsHttpResultCode(Action action, int code) {
        // The int is widened to long, so both getInt and getLong read it back.
        put(action.getClassName() + "HttpResultCode", (long) code);
    }

    public int incWrapperLaunch() {
        // A missing or unreadable count reads as 0, so the first launch stores 1.
        int count = getWrapperLaunch() + 1;
        put(WRAPPER_LAUNCH, (long) count);
        return count;
    }

    /**
     * Removes the key and its last-modification stamp.
     */
    public void removeValue(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.remove(key + LAST_MODIFICATION_SUFFIX);
        save(editor);
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes the stamps too, since they are ordinary keys in the same file.
        editor.clear();
        save(editor);
    }

    // ---------------------------------------------------------------- reads

    public boolean containsKey(String key) {
        // Also true for a stamp key, since stamps live in the same file.
        return prefs.contains(key);
    }

    public String getString(String key) throws PreferenceNotFoundException {
        // Any stored type becomes text: a long 42 gives "42" and a boolean gives "true".
        return asString(required(key));
    }

    public String getString(String key, String defaultValue) {
        // Uses getAll rather than a typed getter, because a typed SharedPreferences getter throws
        // ClassCastException when the stored type differs.
        Object value = prefs.getAll().get(key);
        return value == null ? defaultValue : asString(value);
    }

    public String getStringNonCrypted(String key) {
        // A missing key reads as empty text, never as null.
        return getString(key, "");
    }

    public boolean getBoolean(String key) throws PreferenceNotFoundException {
        return asBoolean(required(key));
    }

    public boolean getBoolean(String key, Boolean defaultValue) {
        Object value = prefs.getAll().get(key);
        if (value == null) {
            // A null default counts as false.
            return defaultValue != null && defaultValue.booleanValue();
        }
        return asBoolean(value);
    }

    public long getLong(String key) throws PreferenceNotFoundException {
        return asLong(required(key));
    }

    public int getInt(String key, int defaultValue) {
        Object value = prefs.getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Text such as "12.6" is rounded through asLong to 13; text that is not a number gives
            // the default instead of throwing.
            return (int) asLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double getDouble(String key) throws PreferenceNotFoundException {
        Object value = required(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // The text is trimmed, so " 2.5 " parses; text that is not a number throws
        // NumberFormatException.
        return Double.parseDouble(asString(value).trim());
    }

    /**
     * A value stored as a list gives its entries; any other value gives a one-entry list.
     */
    public ArrayList<String> getStringArrayList(String key) throws PreferenceNotFoundException {
        String text = asString(required(key));
        ArrayList<String> list = new ArrayList<String>();
        // Only text starting with "[" is tried as JSON, so "a,b" becomes the single entry "a,b".
        if (text.startsWith("[")) {
            try {
                JsonArray array = JsonParser.parseString(text).getAsJsonArray();
                for (JsonElement element : array) {
                    // A JSON null stays a null entry, primitives lose their quotes, and nested
                    // arrays or objects are kept as JSON text: ["a",1,[2]] gives "a", "1", "[2]".
                    if (element.isJsonNull()) {
                        list.add(null);
                    } else if (element.isJsonPrimitive()) {
                        list.add(element.getAsString());
                    } else {
                        list.add(element.toString());
                    }
                }
                return list;
            } catch (Exception e) {
                // Text that starts with "[" but is not a JSON array is returned whole as one
                // entry, like any other value.
                list.clear();
            }
        }
        list.add(text);
        return list;
    }

    public List<String> getStringList(String key) throws PreferenceNotFoundException {
        // A LinkedList, as Auth takes it.
        return new LinkedList<String>(getStringArrayList(key));
    }

    /**
     * URL of the event-flow service (EventCheck), when one has been stored under "eventUrl".
     */
    public String getEventUrl() throws PreferenceNotFoundException {
        return getString(EVENT_URL);
    }

    public int getWrapperLaunch() {
        return getInt(WRAPPER_LAUNCH, 0);
    }

    // ---------------------------------------------------------------- helpers

    private Object required(String key) throws PreferenceNotFoundException {
        // getAll has no entry for a missing key, so a null here means the key is not stored.
        Object value = prefs.getAll().get(key);
        if (value == null) {
            throw new PreferenceNotFoundException(key);
        }
        return value;
    }

    private void stamp(SharedPreferences.Editor editor, String key, long time) {
        // Writing a stamp key adds no stamp of its own: "a_lastModification" is written plain.
        if (!key.endsWith(LAST_MODIFICATION_SUFFIX)) {
            editor.putLong(key + LAST_MODIFICATION_SUFFIX, time);
        }
    }

    private void save(SharedPreferences.Editor editor) {
        if (persist) {
            // commit blocks until the file is written; apply updates memory at once and writes to
            // disk later.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    private static String asString(Object value) {
        // String.valueOf gives the text of Long, Boolean and other stored values.
        return (value instanceof String) ? (String) value : String.valueOf(value);
    }

    private static boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            // Any non-zero number counts as true.
            return ((Number) value).longValue() != 0;
        }
        String text = asString(value).trim();
        // Only "true" (in any letter case) or "1" counts as true; "yes" or empty text gives false.
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    private static long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        String text = asString(value).trim();
        try {
            // Whole-number text is tried first: "3" gives 3, "2.5" falls back to the double path
            // and rounds to 3, and text that is neither throws NumberFormatException.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return Math.round(Double.parseDouble(text));
        }
    }
}
