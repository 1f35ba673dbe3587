// Stand-in for the Newton SDK's SimpleObject: the properties of an event, kept in a JSONObject.
package com.mileren.newton;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleObject {
    private final JSONObject json = new JSONObject();

    public SimpleObject() {
    }

    public static SimpleObject fromJSONObject(JSONObject source) {
        SimpleObject object = new SimpleObject();
        if (source != null) {
            for (java.util.Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.set(key, source.opt(key));
            }
        }
        return object;
    }

    public Object get(String key) {
        return json.opt(key);
    }

    /** Throws IllegalArgumentException for a value JSON cannot hold (NaN, infinities). */
    public void set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public void setInt(String key, int value) {
        set(key, value);
    }

    public void setFloat(String key, float value) {
        set(key, Double.parseDouble(Float.toString(value)));
    }

    public void setBool(String key, boolean value) {
        set(key, value);
    }

    public void setString(String key, String value) {
        set(key, value);
    }

    /** Clears the key, so it is not sent. */
    public void setNull(String key) {
        json.remove(key);
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
