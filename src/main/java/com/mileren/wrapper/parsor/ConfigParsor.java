/*
 * Parses and holds the process configuration and also receives web-service answers. The static
 * methods build a ConfigProcessParsor from JSON through build and check it with validate. The
 * result is published in the shared parsor field only after that, so a refused configuration never
 * replaces the current one. Lookups go through getParsor, and getProcess and getAction first fall
 * back to the JSON stored under "jsonConfig" when nothing is current. Reads and writes of that
 * field go through methods synchronized on the class.
 */
package com.mileren.wrapper.parsor;

import android.content.Context;
import android.util.Log;

import com.mileren.wrapper.Process;
import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.parsor.dto.ActionParsor;
import com.mileren.wrapper.parsor.dto.ConditionParsor;
import com.mileren.wrapper.parsor.dto.ProcessParsor;
import com.mileren.wrapper.preference.Preferences_;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Two roles.
 * <p>
 * As an instance it is the Gson target of web-service answers: {@code parse} stores each key of the
 * answer as a preference under its own name ("wrapper-is-authorized", "code", "user-msg", nested
 * objects as "a_b", see ConfigRecursiveParsor). Keys of the persist list are never erased by an
 * answer that carries them as null or "".
 * <p>
 * Statically it holds the current process configuration (the "jsonConfig" JSON: actionList,
 * conditionList, processList, initialManualProcessName, initialBackgroundProcessName,
 * initialEndProcessName) as a ConfigProcessParsor and answers process and action lookups on it.
 */
public class ConfigParsor extends ConfigRecursiveParsor {

    private static final String TAG = "ConfigParsor";

    /**
     * Tells where a parse was asked from (e.g. "resume_wrapper"); used in the log.
     */
    public static class ParseInfo {
        /**
         * Only load reads it, to label a refused configuration in the log; load also accepts a
         * null ParseInfo and then logs an empty source.
         */
        public final String source;

        public ParseInfo(String source) {
            this.source = source;
        }
    }

    /**
     * The configuration currently in force, or null until a parse succeeds or ensureParsor loads
     * the stored one; written only through setParsor and ensureParsor's locked re-check.
     */
    private static ConfigProcessParsor parsor = null;

    /**
     * Keys protected from being erased by empty answers; empty by default, so nothing is protected
     * until putDefaultPersistList is called.
     */
    private ArrayList<String> persistList = new ArrayList<String>();

    public ConfigParsor() {
        prefix = "";
    }

    // ------------------------------------------------------------ web-service answers

    public void putDefaultPersistList(ArrayList<String> keys) {
        // The given list is kept, not copied; null resets it to an empty list.
        persistList = (keys == null) ? new ArrayList<String>() : keys;
    }

    @Override
    protected void preParseProcess(Context ctx) {
        // Runs before the answer is stored: once removed from this map, a persist key with a null
        // or "" value is no longer part of the answer at all.
        for (String key : persistList) {
            if (containsKey(key) && (get(key) == null || "".equals(get(key)))) {
                remove(key);
            }
        }
    }

    /**
     * withPrefix false stores the keys under their own names; true under "config_<key>".
     */
    public boolean parse(Context ctx, boolean withPrefix) throws Exception {
        // setClassNamePrefix changes the prefix field, which stays set after this call; the other
        // branch clears it again so a reused instance does not keep an earlier prefix.
        if (withPrefix) {
            setClassNamePrefix();
        } else {
            prefix = "";
        }
        return parse(ctx, prefix);
    }

    // ------------------------------------------------------------ process configuration

    public static synchronized ConfigProcessParsor getParsor() {
        // Synchronized like setParsor, so readers see the configuration last published.
        return parsor;
    }

    /**
     * Parses and validates json, makes it the current configuration and returns its initial
     * process of the given type (ConfigProcessParsor.MANUAL_PROCESS, ...).
     */
    public static Process parseProcessList(Context ctx, String json, int initialTypeIndex, ParseInfo info) throws Exception {
        // The initial process is parsed before publishing, so if load or parse throws, the
        // previous configuration stays current.
        ConfigProcessParsor newParsor = load(ctx, json, info);
        Process process = newParsor.parse(initialTypeIndex);
        setParsor(newParsor);
        return process;
    }

    /**
     * Same, returning the process of that name (e.g. the one saved in WRPPROC.Name).
     */
    public static Process parseProcessList(Context ctx, String json, String processName, ParseInfo info) throws Exception {
        // As above, a throwing parse leaves the current configuration in place.
        ConfigProcessParsor newParsor = load(ctx, json, info);
        Process process = newParsor.parse(processName);
        setParsor(newParsor);
        return process;
    }

    /**
     * Merges json into the current configuration (loaded from "jsonConfig" if none is current):
     * the current entries keep their names, json's entries of the same name become
     * "<name>.original". The merged configuration becomes current and is returned; its initial
     * process names are json's.
     */
    public static ConfigProcessParsor mergeJson(Context ctx, String json) throws Exception {
        // Built with emptyIfMissing and never validated, so a JSON holding only some of the lists
        // can still be merged.
        ConfigProcessParsor newParsor = build(ctx, json, true);
        ConfigProcessParsor current = getParsor();
        if (current == null) {
            // Falls back to the stored JSON; if that is missing or invalid too, json alone becomes
            // current.
            current = loadStored(ctx);
        }
        if (current != null) {
            newParsor.merge(current);
        }
        newParsor.reset();
        setParsor(newParsor);
        return newParsor;
    }

    /**
     * Looks the process up in the current configuration, loading it from "jsonConfig" first if
     * there is none.
     */
    public static Process getProcess(String name) {
        // May read preferences through Utils.getAnyContext; if that gives no context or no valid
        // stored JSON, the lookup returns null.
        ensureParsor();
        return getProcessNoParse(name);
    }

    public static Process getProcessNoParse(String name) {
        ConfigProcessParsor current = getParsor();
        if (current == null || name == null) {
            return null;
        }
        return current.getProcess(name);
    }

    /**
     * The initial process of the given type in the current configuration, or null.
     */
    public static Process getProcessNoParse(int type) {
        ConfigProcessParsor current = getParsor();
        if (current == null) {
            return null;
        }
        String name;
        // Example: END_PROCESS reads initialEndProcessName; if that is null, the name lookup below
        // returns null. Unknown type values return null.
        switch (type) {
            case ConfigProcessParsor.MANUAL_PROCESS:
                name = current.initialManualProcessName;
                break;
            case ConfigProcessParsor.BACKGROUND_PROCESS:
                name = current.initialBackgroundProcessName;
                break;
            case ConfigProcessParsor.END_PROCESS:
                name = current.initialEndProcessName;
                break;
            default:
                return null;
        }
        return getProcessNoParse(name);
    }

    /**
     * A configured action by name, or null when there is no configuration or no such action.
     */
    public static Action getAction(String name) {
        ensureParsor();
        ConfigProcessParsor current = getParsor();
        if (current == null || name == null) {
            return null;
        }
        return current.getAction(name);
    }

    // ------------------------------------------------------------ helpers

    private static synchronized void setParsor(ConfigProcessParsor newParsor) {
        parsor = newParsor;
    }

    private static void ensureParsor() {
        if (getParsor() != null) {
            return;
        }
        // The stored JSON is parsed outside the lock, so two threads may both parse it; the
        // re-check under the lock keeps whichever result was published first.
        ConfigProcessParsor stored = loadStored(Utils.getAnyContext());
        if (stored != null) {
            synchronized (ConfigParsor.class) {
                if (parsor == null) {
                    parsor = stored;
                }
            }
        }
    }

    /**
     * The configuration kept in the "jsonConfig" preference, or null if absent or invalid.
     */
    private static ConfigProcessParsor loadStored(Context ctx) {
        if (ctx == null) {
            return null;
        }
        // The preference is read on every call, and this method keeps nothing; only callers decide
        // whether to publish the result.
        String json = Preferences_.getInstance_(ctx).getString("jsonConfig", null);
        if (json == null || json.length() == 0) {
            return null;
        }
        // Failures are logged and swallowed, so lookups get null instead of an exception.
        try {
            return load(ctx, json, new ParseInfo("stored"));
        } catch (Exception e) {
            Log.w(TAG, "stored jsonConfig refused: " + e.getMessage());
            return null;
        }
    }

    private static ConfigProcessParsor load(Context ctx, String json, ParseInfo info) throws Exception {
        try {
            ConfigProcessParsor newParsor = build(ctx, json, false);
            // validate only runs on this path; mergeJson's call to build skips it.
            newParsor.validate();
            return newParsor;
        } catch (Exception e) {
            // The exception is logged with its source and rethrown unchanged, so callers still see
            // the failure.
            Log.w(TAG, "config refused (" + (info != null ? info.source : "") + "): " + e.getMessage());
            throw e;
        }
    }

    /**
     * Reads the config JSON into a ConfigProcessParsor. A missing list is null (so validate reports
     * it) unless emptyIfMissing.
     */
    static ConfigProcessParsor build(Context ctx, String json, boolean emptyIfMissing) throws Exception {
        // Blank or whitespace-only text is refused before the JSON parser is called.
        if (json == null || json.trim().length() == 0) {
            throw new Exception("Invalid json (empty)");
        }
        // Malformed JSON makes parseString throw, and that reaches the caller; a top-level array
        // or primitive is refused below.
        JsonElement rootElement = JsonParser.parseString(json);
        if (!rootElement.isJsonObject()) {
            throw new Exception("Invalid json (not an object)");
        }
        JsonObject root = rootElement.getAsJsonObject();
        Gson gson = new Gson();
        ConfigProcessParsor newParsor = new ConfigProcessParsor();
        // Each list is read on its own; one missing list does not stop the others.
        newParsor.actionList = readList(gson, root, "actionList", ActionParsor.class, emptyIfMissing);
        newParsor.conditionList = readList(gson, root, "conditionList", ConditionParsor.class, emptyIfMissing);
        newParsor.processList = readList(gson, root, "processList", ProcessParsor.class, emptyIfMissing);
        newParsor.initialManualProcessName = readString(root, "initialManualProcessName");
        newParsor.initialBackgroundProcessName = readString(root, "initialBackgroundProcessName");
        newParsor.initialEndProcessName = readString(root, "initialEndProcessName");
        // The application context is kept when there is one, so the configuration does not hold on
        // to a shorter-lived context such as an activity.
        Context appContext = ctx.getApplicationContext();
        newParsor.setContext(appContext != null ? appContext : ctx);
        return newParsor;
    }

    private static <T> LinkedHashSet<T> readList(Gson gson, JsonObject root, String key, Class<T> type, boolean emptyIfMissing) {
        JsonElement element = root.get(key);
        if (element == null || !element.isJsonArray()) {
            // A key that is present but not an array, a JSON null for example, is treated like a
            // missing one.
            return emptyIfMissing ? new LinkedHashSet<T>() : null;
        }
        LinkedHashSet<T> set = new LinkedHashSet<T>();
        // A LinkedHashSet keeps the JSON order and keeps only one of any entries that are equal by
        // their equals method.
        for (JsonElement entry : element.getAsJsonArray()) {
            set.add(gson.fromJson(entry, type));
        }
        return set;
    }

    private static String readString(JsonObject root, String key) {
        JsonElement element = root.get(key);
        // A missing key and a JSON null both give null; a number such as 5 becomes "5" through
        // getAsString.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }
}
