/*
 * Runs a workflow for the activity in stages. A lazily created Workflow picks an Entry by device
 * country and language and writes that entry's defaults; getBuiltinProcess then asks the subclass
 * for the entry's main process; and startWrapper runs it between the onPreStart and onPostStart
 * hooks. The chosen index is kept in entryIndex and passed to every template method. A map locked
 * on itself lets builders share processes, and findProcessByName walks the success and failure
 * links without looping.
 */
package com.mileren.wrapper;

import android.app.Activity;

import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The wrapper activity's base: the built-in workflow's template (createEntries, setUpPreferences,
 * getActions, getMainProcess, onPreStart/onPostStart, which WrapperWorkflow fills in), the cache
 * that lets shared sub-processes be built once, and the start of the workflow.
 */
public abstract class WrapperBase extends Activity {

    /**
     * A variant of the built-in workflow: a country ("_" for any) and its languages ("_" for any),
     * the "c_/l_" of the asset paths.
     */
    public static class Entry {
        public final String country;
        public final String[] languages;

        public Entry(String country, String[] languages) {
            this.country = country;
            this.languages = languages;
        }

        /**
         * Country "_" matches anything, otherwise the match is case-insensitive; a null languages
         * array accepts any language. Example: Entry("de", {"de","en"}) matches ("DE","en") but
         * not ("DE","fr") or ("AT","de").
         */
        boolean matches(String country, String language) {
            if (!"_".equals(this.country) && !this.country.equalsIgnoreCase(country)) {
                return false;
            }
            if (languages == null) {
                return true;
            }
            for (String candidate : languages) {
                if ("_".equals(candidate) || candidate.equalsIgnoreCase(language)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The set-up of the built-in workflow, done once before its first process runs.
     */
    public interface Workflow {
        boolean isReady();

        void start();
    }

    /**
     * While null, setPreference writes nothing and isHardcodedJson(preferences) reports the
     * built-in workflow.
     */
    public PreferenceStore preferences;
    public boolean contentObserverInjected = false;
    Workflow workflow;

    /**
     * Guarded by synchronizing on the map itself; keys are names chosen by the callers.
     */
    private final HashMap<String, Process> processes = new HashMap<String, Process>();
    /**
     * Stays 0 until the workflow start assigns it, and is also 0 when no entry matches.
     */
    private int entryIndex = 0;

    //---------------------------------------------
    // Template, filled in by WrapperWorkflow
    //---------------------------------------------

    protected abstract ArrayList<Entry> createEntries();

    /**
     * Called with the chosen index when the workflow starts, before any process runs.
     */
    protected abstract void setUpPreferences(int index);

    /**
     * openUrlForStart searches this list for the StartWrapper_OP action; a null list means no
     * loading page.
     */
    protected abstract ArrayList<Action> getActions(int index);

    /**
     * getBuiltinProcess returns this only after the workflow start has set entryIndex.
     */
    protected abstract Process getMainProcess(int index);

    protected abstract void onPreStart(int index);

    protected abstract void onPostStart(int index);

    //---------------------------------------------
    // Process cache
    //---------------------------------------------

    public boolean containsProcess(String key) {
        synchronized (processes) {
            return processes.containsKey(key);
        }
    }

    public Process getCachedProcess(String key) {
        // Returns null when absent; containsProcess tells an absent key from a stored null.
        synchronized (processes) {
            return processes.get(key);
        }
    }

    /**
     * Stores the process under key and returns it, so a builder call can be wrapped in it.
     */
    public Process putProcess(String key, Process process) {
        // Replaces any process already stored under the key.
        synchronized (processes) {
            processes.put(key, process);
        }
        return process;
    }

    //---------------------------------------------
    // Set-up
    //---------------------------------------------

    /**
     * Writes a default: the value is stored only when the key has none yet, so a value written
     * later (by a web service, an action or the user) is kept across starts.
     */
    public void setPreference(String key, String value) {
        // Example: setPreference("x","1") then setPreference("x","2") leaves "1".
        if (preferences != null && !preferences.containsKey(key)) {
            preferences.put(key, value);
        }
    }

    /**
     * Creates the workflow set-up once: its start picks the entry for the device's country and
     * language and writes the entry's default preferences.
     */
    public void setUpWorkflow() {
        // A second call keeps the existing workflow and its ready state.
        if (workflow != null) {
            return;
        }
        workflow = new Workflow() {
            // isReady and start share the object's lock, so isReady waits until a running start
            // has finished.
            private boolean ready = false;

            @Override
            public synchronized boolean isReady() {
                return ready;
            }

            @Override
            public synchronized void start() {
                // The entry is chosen before setUpPreferences receives its index, and ready is set
                // last, so if setUpPreferences throws, the workflow stays not ready and start runs
                // again on the next use.
                entryIndex = findEntryIndex();
                setUpPreferences(entryIndex);
                ready = true;
            }
        };
    }

    private int findEntryIndex() {
        // The first matching entry wins, so a "_" entry shadows any later ones. Example:
        // [("us",{"en"}), ("_",null)] on a French device gives index 1, and an empty list or no
        // match gives 0.
        ArrayList<Entry> entries = createEntries();
        if (entries == null) {
            return 0;
        }
        String country = Utils.getCountryIso(this);
        String language = Locale.getDefault().getLanguage();
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).matches(country, language)) {
                return index;
            }
        }
        return 0;
    }

    /**
     * True while the app runs on the built-in workflow rather than the JSON configuration sent by
     * the config server ("jsonConfig"): there is no configuration, or useHardcodedProcess and
     * useHardcodedProcessAfterUpdate are not turned off.
     */
    public boolean isHardcodedJson(PreferenceStore preferences) {
        // Example: no jsonConfig means built-in; jsonConfig plus useHardcodedProcess false means
        // the JSON configuration; missing flags default to true, so built-in.
        if (preferences == null || !preferences.containsKey("jsonConfig")) {
            return true;
        }
        return preferences.getBoolean("useHardcodedProcess", true)
                && preferences.getBoolean("useHardcodedProcessAfterUpdate", true);
    }

    /**
     * The root of the built-in workflow, or null when the app runs on the JSON configuration.
     */
    public Process getBuiltinProcess() {
        if (!isHardcodedJson(preferences)) {
            return null;
        }
        // The workflow start runs on first use so that entryIndex is set before getMainProcess is
        // asked.
        setUpWorkflow();
        if (!workflow.isReady()) {
            workflow.start();
        }
        return getMainProcess(entryIndex);
    }

    /**
     * The process of that name among root and the processes reachable from it, or null.
     */
    public Process findProcessByName(Process root, String name, ArrayList<Process> visited) {
        // visited is shared across the recursion to stop cycles, so pass a fresh list. The search
        // is depth-first, following success links before failure links, and the first match in
        // that order wins.
        if (root == null || name == null || visited.contains(root)) {
            return null;
        }
        visited.add(root);
        if (name.equals(root.getName())) {
            return root;
        }
        ArrayList<Process> next = new ArrayList<Process>(root.getSuccessProcesses());
        next.addAll(root.getFailureProcesses());
        for (Process process : next) {
            Process found = findProcessByName(process, name, visited);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    //---------------------------------------------
    // Start
    //---------------------------------------------

    /**
     * Starts the workflow. fresh forgets where an earlier run stopped (WRPPROC), so the first
     * process runs; otherwise that run is resumed.
     */
    public void startWrapper(boolean fresh) {
        setUpWorkflow();
        if (!workflow.isReady()) {
            workflow.start();
        }
        // The order is onPreStart, the position clear when fresh, the process start, then
        // onPostStart.
        onPreStart(entryIndex);
        if (fresh) {
            // The clear must come before startProcessDelayed, which otherwise resumes from the
            // recorded position.
            Process.clearPosition(this);
        }
        startProcessDelayed();
        onPostStart(entryIndex);
    }

    /**
     * Stops the running processes and starts the workflow again from its first process
     * (StartMainProcess).
     */
    public void start(final boolean fresh) {
        // killAll runs on the calling thread before the restart is posted, so the old processes
        // stop before startWrapper runs on the UI thread.
        Process.killAll();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startWrapper(fresh);
            }
        });
    }

    /**
     * Shows the loading page (the built-in StartWrapper_OP screen) while the app gets ready.
     */
    public void openUrlForStart(boolean clearCache, boolean record) {
        setUpWorkflow();
        if (!workflow.isReady()) {
            workflow.start();
        }
        // Only the first action named StartWrapper_OP counts; the search stops there even without
        // a url, and then nothing opens.
        ArrayList<Action> actions = getActions(entryIndex);
        if (actions == null) {
            return;
        }
        for (Action action : actions) {
            if (LOADING_ACTION.equals(action.getName())) {
                String url = action.getStringOrDefault("url", null);
                String id = action.getStringOrDefault("id", null);
                if (url != null) {
                    // Passes the action's id as the source and its name as the screen name, with
                    // no placeholders or assets and reset and backLink off.
                    openUrl(url, id, null, clearCache, record, false, false, null, action.getName());
                }
                return;
            }
        }
    }

    /**
     * Shows the loading page and, with startWorkflow, starts the workflow (used when the game
     * data is fetched before the wrapper runs, and in debug mode).
     */
    public void startWrapperDownload(boolean startWorkflow) {
        // The loading page is requested with record on before the workflow starts, so it is asked
        // for ahead of the first process.
        openUrlForStart(false, true);
        if (startWorkflow) {
            startWrapper(true);
        }
    }

    private static final String LOADING_ACTION = "StartWrapper_OP";

    /**
     * Runs the workflow's first process (or the one recorded in WRPPROC); WrapperActivity does
     * this with the JSON configuration when the built-in workflow is off.
     */
    protected void startProcessDelayed() {
        // Null while the JSON configuration is in use, and then nothing starts here.
        Process main = getBuiltinProcess();
        if (main != null) {
            main.start(this);
        }
    }

    /**
     * Opens a page in a web view; WrapperActivity shows it.
     */
    public void openUrl(String url, String source, ArrayList<String> placeholders,
                        boolean clearCache, boolean record, boolean reset, boolean backLink,
                        String[] assets, String screenName) {
    }

}
