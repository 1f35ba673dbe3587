/*
 * Base type for configurable actions: each subclass implements execute2, and the base keeps the
 * action's parameters as a Gson LinkedTreeMap in data, along with a name, a result and reporting
 * flags. Parameter readers go through getParams, which substitutes an empty map for null data.
 * They turn values into ints, strings or string lists, either with a default or by throwing
 * ParametreNotFoundException. sendReport builds the "newtonKeys" parameter map, adds the action
 * name and any extra keys, and sends it through WrapperEvents and as a Snowplow self-describing
 * event. reportSplashDuration writes into that same parameter, so calling it before sendReport
 * puts the duration into the report.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.SnowPlowManager;
import com.mileren.wrapper.WrapperActivity;
import com.google.gson.internal.LinkedTreeMap;

import com.mileren.wrapper.EventTypes;
import com.mileren.wrapper.JsonTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base class of the configurable actions; parameters are kept in {@link #data}.
 */
public abstract class Action {

    /**
     * Parameter object; readers look up keys only when it is a LinkedTreeMap.
     */
    protected Object data;
    protected Object result;
    protected String name;

    protected boolean reported = false;
    protected boolean tracked = false;
    private boolean cancelled = false;

    /**
     * Adds the time since WrapperActivity.createTime to the "newtonKeys" parameter as
     * SplashScreenDuration; for example, created at 1000 ms and called at 3500 ms gives 2500.
     * Setting createTime to -1 makes every later call stop at the guard, so the duration is
     * recorded once.
     */
    protected void reportSplashDuration() {
        if (WrapperActivity.createTime < 0) {
            return;
        }

        LinkedTreeMap<String, Object> newtonKeys = (LinkedTreeMap<String, Object>)getParamOrDefault("newtonKeys", new LinkedTreeMap<String,Object>());
        newtonKeys.put("SplashScreenDuration", System.currentTimeMillis() - WrapperActivity.createTime);
        WrapperActivity.createTime = -1;
        // Stored back because when "newtonKeys" was absent the map is the fresh default and would
        // otherwise be lost.
        putValue("newtonKeys", newtonKeys);
    }

    /**
     * setData at the end is needed because getParams returns an unstored empty map when data is
     * null; a data value that is not a map makes the cast throw ClassCastException.
     */
    public void putValue(String key, Object value)
    {
        LinkedTreeMap<String, Object> params = (LinkedTreeMap<String, Object>) getParams();
        if (params == null)
            params = new LinkedTreeMap<String, Object>();

        params.put(key, value);

        setData(params);
    }

    /**
     * Copies data, name and the reported and tracked flags, but not result or cancelled. A map is
     * copied one level deep, so top-level keys can change independently while nested maps and
     * lists stay shared.
     */
    public void copyFrom(Action source)
    {
        Objects.requireNonNull(source, "copy reference is null");
        // copy data
        if (source.data instanceof LinkedTreeMap) {
            LinkedTreeMap<String, Object> copy = new LinkedTreeMap<>();
            copy.putAll((LinkedTreeMap<String, Object>) source.data);
            data = copy;
        } else
            data = source.data;

        reported = source.reported;
        tracked = source.tracked;
        name = source.name;
    }

    /**
     * Integer values pass through and Double values are truncated toward zero (2.9 gives 2); an
     * absent key or any other type, such as the string "5", yields defaultValue.
     */
    public int getIntOrDefault(String keyname, int defaultValue)
    {
        Object value = getParamOrDefault(keyname, defaultValue);
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        else if (value instanceof Double) {
            return ((Double) value).intValue();
        }
        else
            return defaultValue;
    }

    /**
     * Throws ParametreNotFoundException when data is not a map or the key is absent or mapped to
     * null; throwParamNotFound always throws, so its return value is never used.
     */
    public Object getRequiredParam(String keyName) throws ParametreNotFoundException {
        Object params = getParams();
        if (!(params instanceof LinkedTreeMap<?, ?>))
            return throwParamNotFound(keyName);

        LinkedTreeMap<String, Object> dataMap = (LinkedTreeMap<String, Object>) params;
        if (dataMap == null)
            return throwParamNotFound(keyName);

        Object value = dataMap.get(keyName);

        if (value == null)
            throwParamNotFound(keyName);

        return value;
    }

    /**
     * Unlike getRequiredParam, a key that is present with a null value returns null rather than
     * the default.
     */
    public Object getParamOrDefault(String keyName, Object defaultValue)
    {
        Object value = defaultValue;

        if (getParams() instanceof LinkedTreeMap<?, ?>) {
            LinkedTreeMap<String, Object> dataMap = (LinkedTreeMap<String, Object>) getParams();

            if (dataMap.containsKey(keyName))
                value = dataMap.get(keyName);
        }

        return value;
    }

    /**
     * Returns an empty list for a missing key or a value that is not an ArrayList; element types
     * are not checked.
     */
    public ArrayList<String> getStringList(String keyName) {
        Object value = null;
        try {
            value = getRequiredParam(keyName);
        } catch (ParametreNotFoundException e) {
            return new ArrayList<String>();
        }

        if (value instanceof ArrayList<?>)
            return (ArrayList<String>) value;

        return new ArrayList<String>();
    }


    /**
     * Integer values become their decimal text; any type other than String or Integer makes the
     * cast throw ClassCastException.
     */
    public String getString(String keyName) throws ParametreNotFoundException {
        Object value = getRequiredParam(keyName);
        if (value instanceof Integer) {
            return ((Integer) value).toString();
        }
        else
            return (String) value;
    }

    public String getStringOrDefault(String keyName, String defaultValue)
    {
        Object value = getParamOrDefault(keyName, defaultValue);
        if (value instanceof Integer) {
            return ((Integer) value).toString();
        }
        else
            return (String) value;
    }

    /**
     * "sendToNewton" defaults to "true" or "false" according to reportByDefault, and ActionName is
     * added unless it reads "false" in any case. For example, reportByDefault true with no
     * parameters sends {ActionName=name}, while reportByDefault false with no "newtonKeys" leaves
     * the map empty and nothing is sent. Keys in addToNewton overwrite keys of the same name, and
     * a null getEventName falls back to the class name without underscores.
     */
    protected void sendReport(boolean reportByDefault, LinkedTreeMap<String, Object> addToNewton) throws ParametreNotFoundException {

        // When the parameter exists, this is the map held in data itself, so the keys added below
        // also change the action's parameters.
        LinkedTreeMap<String, Object> newtonKeys = (LinkedTreeMap<String, Object>) getParamOrDefault("newtonKeys", new LinkedTreeMap<String, Object>());

        if (!(getParamOrDefault("sendToNewton", reportByDefault ? "true" : "false")).toString().equalsIgnoreCase("false") && !newtonKeys.containsKey("ActionName"))
            newtonKeys.put("ActionName", getName());

        if (newtonKeys.size() > 0) {
            String eventName = getEventName();
            if (eventName == null)
                eventName = getClass().getSimpleName().replace("_", "");

            if (addToNewton != null && addToNewton.size() > 0)
                newtonKeys.putAll(addToNewton);

            WrapperEvents.getInstance().sendMapEvent(eventName, newtonKeys);

            // Sending content data Snowplow
            Map content = new HashMap();
            content.put("name", getName());
            JsonTypes.SelfDescribingJson sj = new JsonTypes.SelfDescribingJson("iglu:example.vendor/action/jsonschema/1-0-0", content);
            SnowPlowManager.trackSelfDescribing(new EventTypes.SelfDescribingEvent(sj));
        }
    }

    public abstract boolean execute2(Context context) throws Exception;

    public String getClassName() {
        return getClass().getSimpleName().replace("_", "");
    }

    public String getName() {
        return (name == null) ? getClassName() : name;
    }


    public String getEventName()
    {
        return getName();
    }


    /**
     * Null data yields a new empty map on every call, and it is not stored in data.
     */
    public Object getParams() {
        return (data == null) ? new LinkedTreeMap<String, Object>() : data;
    }

    public Object getResult() {
        return result;
    }

    public boolean isReported() {
        return reported;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isTracked() {
        return tracked;
    }

    protected void sendSimpleReport(boolean reportByDefault) throws ParametreNotFoundException {
        sendReport(reportByDefault, null);
    }

    /**
     * Declared to return Object so callers can write return throwParamNotFound(...); it always
     * throws.
     */
    public Object throwParamNotFound(String name) throws ParametreNotFoundException {
        throw new ParametreNotFoundException(name);
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public void cancel() {
        cancelled = true;
    }

    public void setName(String newName) {
        name = newName;
    }

    public void setData(Object newData) {
        data = newData;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setTracked(boolean newValue) {
        tracked = newValue;
    }
}
