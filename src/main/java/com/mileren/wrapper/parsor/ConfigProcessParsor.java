/*
 * Turns configuration lists of action, condition and process records into live Action, Condition
 * and Process objects, finding each class by name through reflection and caching the results in
 * three maps. Processes are first given their conditions and their success and else actions by
 * name. A second pass then links them to one another, so a process can point to one declared after
 * it. The maps are built lazily by the getters or by parse, and ctx must be set through setContext
 * first because instance creation passes ctx.getApplicationContext(). merge folds a second
 * configuration into the lists, and reset clears the caches so the next access rebuilds them.
 */
package com.mileren.wrapper.parsor;

import android.content.Context;

import com.mileren.wrapper.Process;
import com.mileren.wrapper.Process_;
import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.condition.Condition;
import com.mileren.wrapper.parsor.dto.ActionParsor;
import com.mileren.wrapper.parsor.dto.ConditionParsor;
import com.mileren.wrapper.parsor.dto.ProcessParsor;

import helpers.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class ConfigProcessParsor {

    /**
     * Type codes accepted by parse(int); each selects one of the three initial process names, and
     * only END_PROCESS may resolve to no process without an error.
     */
    public final static int MANUAL_PROCESS = 1;
    public final static int BACKGROUND_PROCESS = 2;
    public final static int END_PROCESS = 3;

    /**
     * Packages searched in this order for an action class; the first package that yields an
     * instance wins. The trailing dot is needed because the method name is appended directly.
     */
    private static String[] packageList = { "com.mileren.wrapper.action.", "com.mileren.wrapper.action.ws." };

    /**
     * Source of the application context handed to each getInstance_ factory; set through
     * setContext.
     */
    private Context ctx;

    /**
     * Lazily built caches keyed by configured name; null means not built yet, or that the last
     * build threw inside a getter that swallows the exception.
     */
    private HashMap<String, Condition> conditions;
    private HashMap<String, Action> actions;
    private HashMap<String, Process> proceses;

    /**
     * Names of the starting processes, looked up in proceses by parse(int) and checked against
     * processList by validate.
     */
    String initialManualProcessName;
    String initialBackgroundProcessName;
    String initialEndProcessName;

    /**
     * Raw records from the configuration, kept in insertion order, which is the order they are
     * built in; when two records share a name, the later one overwrites the earlier one in the
     * built map.
     */
    LinkedHashSet<ActionParsor> actionList = new LinkedHashSet();
    LinkedHashSet<ConditionParsor> conditionList = new LinkedHashSet();
    LinkedHashSet<ProcessParsor> processList = new LinkedHashSet();

    /**
     * Receives a message for each unresolved name in parseProcess; it does nothing here, and
     * subclasses may override it to show the message.
     */
    protected void displayToastNotProd(CharSequence s){
    }

    /**
     * Linear scan of processList by name; name must be non-null, which validate ensures by
     * checking for null before calling this.
     */
    private boolean initialProcessFound(String name) {
        for (ProcessParsor process : this.processList) {
            if (name.equals(process.name)){
               return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh action without touching the caches. For each package it first tries
     * "<package><name>_" through its static getInstance_(Context), then the plain class through
     * its public no-arg constructor. Every exception in either step is swallowed, so the search
     * moves on to the next package. For "Foo" the order is action.Foo_, action.Foo,
     * action.ws.Foo_, action.ws.Foo. It returns null when none yields an instance.
     */
    public static Action loadAction(Context ctx, String methodName) {
        Action action = null;
        ClassLoader classLoader = ConfigProcessParsor.class.getClassLoader();
        HashMap<String, Object> map = new HashMap();

        for (String packageName : packageList) {
            String actionClassname = packageName + methodName;
            try {
                // Passing false loads the class without initializing it; initialization happens
                // when getMethod's result is invoked or the constructor runs.
                Class<?> actionClass = Class.forName(actionClassname+"_", false, classLoader);
                Method getInstanceMethod = actionClass.getMethod("getInstance_", Context.class);
                action = (Action) getInstanceMethod.invoke(null, ctx.getApplicationContext());
            } catch (Exception e) {
                try {
                    Class<?> actionClass = Class.forName(actionClassname, false, classLoader);
                    action = (Action) actionClass.getConstructor().newInstance();
                } catch (Exception ex) {
                    action = null;
                }
            }

            if(action != null){
                break;
            }
        }

        if (action != null) {
            action.setName(methodName);
        }

        return action;
    }

    /**
     * Same lookup as loadAction, but only ClassNotFoundException triggers the fallback. Any other
     * reflective failure, such as a missing getInstance_ or a throwing constructor, propagates and
     * aborts the whole build.
     */
    private HashMap<String, Action> parseActions() throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, InstantiationException {
        ClassLoader classLoader = getClass().getClassLoader();
        HashMap<String, Action> map = new HashMap();

        for (ActionParsor actionParsor : this.actionList) {

            Action action = null;

            for(String packageName : packageList) {

                // The class comes from getMethod() while the map key comes from getName(), so
                // several entries can share one class with different names and data.
                String actionClassname = packageName + actionParsor.getMethod();

                try {
                    Class<?> actionClass = Class.forName(actionClassname + "_", false, classLoader);
                    Method getInstanceMethod = actionClass.getMethod("getInstance_", Context.class);
                    action = (Action) getInstanceMethod.invoke(null, ctx.getApplicationContext());
                } catch (ClassNotFoundException e) {
                    try {
                        Class<?> actionClass = Class.forName(actionClassname, false, classLoader);
                        action = (Action) actionClass.getConstructor().newInstance();
                    } catch (ClassNotFoundException ex) {
                        // Clearing action lets the outer loop try the next package.
                        action = null;
                    }
                }

                if(action != null){
                    break;
                }
            }

            // An entry whose class is found in no package is dropped, so a later lookup by its
            // name returns null.
            if (action != null) {
                action.setName(actionParsor.getName());
                action.setData(actionParsor.getParameters());

                // The value must be a Boolean; any other type throws ClassCastException, which
                // aborts the build.
                if (actionParsor.containsKey("isBackgroundProcess")) {
                    action.setReported((Boolean) actionParsor.get("isBackgroundProcess"));
                }
                if (actionParsor.containsKey("isVisibleByUser")) {
                    action.setTracked((Boolean) actionParsor.get("isVisibleByUser"));
                }

                map.put(actionParsor.getName(), action);
            }
        }
        return map;
    }

    /**
     * Conditions are looked up in a single package, with the same "_" factory first and
     * plain-constructor fallback as actions. An entry with no method, or with no class under
     * either name, is skipped.
     */
    private HashMap<String, Condition> parseConditions() throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, InstantiationException {
        ClassLoader classLoader = getClass().getClassLoader();
        HashMap<String, Condition> map = new HashMap();
        for (ConditionParsor conditionParsor : this.conditionList) {
            if (conditionParsor.method == null){
                continue;
            }

            Condition condition;
            String conditionClassName = "com.mileren.wrapper.condition." + conditionParsor.method;
            try {
                Class<?> conditionClass = Class.forName(conditionClassName+"_", false, classLoader);
                Method getInstanceMethod = conditionClass.getMethod("getInstance_", Context.class);
                condition = (Condition) getInstanceMethod.invoke(null, ctx.getApplicationContext());
            } catch (ClassNotFoundException e) {
                try {
                    Class<?> conditionClass = Class.forName(conditionClassName, false, classLoader);
                    condition = (Condition) conditionClass.getConstructor().newInstance();
                } catch (ClassNotFoundException ex) {
                    continue;
                }
            }
            condition.setParameters(conditionParsor.parameters);
            condition.setName(conditionParsor.name);

            map.put(conditionParsor.name, condition);
        }
        return map;
    }

    /**
     * Reads this.conditions and this.actions, so it builds them first when they are not built.
     */
    private HashMap<String, Process> parseProcess() {
        // Both calls fill their caches first. If either build throws, its field stays null and the
        // first lookup below would throw NullPointerException.
        getConditions();
        getActions();
        ClassLoader classLoader = getClass().getClassLoader();
        HashMap<String, Process> map = new HashMap();
        for (ProcessParsor processParsor : this.processList) {
            // The plain instance is kept when the Process_ factory cannot be reached; the four
            // listed reflective failures are ignored for that reason.
            Process process = new Process();
            try {
                Class<?> processClass = Class.forName("com.mileren.wrapper.Process_", false, classLoader);
                Method getInstanceMethod = processClass.getMethod("getInstance_", Context.class);
                process = (Process_) getInstanceMethod.invoke(null, this.ctx.getApplicationContext());
            } catch (NoSuchMethodException | ClassNotFoundException | InvocationTargetException | IllegalAccessException ex) {
            }

            // A missing name passes null to setCondition and is reported through
            // displayToastNotProd.
            for (String conditionName : processParsor.conditionList) {
                process.setCondition(this.conditions.get(conditionName));
                if (!conditions.containsKey(conditionName)){
                    displayToastNotProd("conditionName: "+conditionName+" don't exist in conf");
                }
            }

            // Actions are added in list order; a missing name passes null to addAction and is
            // reported.
            for (String actionName : processParsor.successActionList) {
                process.addAction(this.actions.get(actionName));
                if (!actions.containsKey(actionName)){
                    displayToastNotProd("actionName: "+actionName+" don't exist in conf");
                }
            }

            for (String actionName : processParsor.failedActionList) {
                process.addElseAction(this.actions.get(actionName));
                if (!actions.containsKey(actionName)){
                    displayToastNotProd("actionName: "+actionName+" don't exist in conf");
                }
            }

            process.setName(processParsor.name);
            process.setBackgroundProcess(processParsor.isBackgroundProcess);
            process.setVisibleByUser(processParsor.isVisibleByUser);
            map.put(processParsor.name, process);
        }

        // Every process already exists in map at this point, so links may target one declared
        // later, or the process itself. For example, if A's successProcessList names B and B is
        // declared after A, the first pass creates both and this pass links A to B.
        for (ProcessParsor processParsor : this.processList) {
            // If two records share a name, both link onto the single Process stored last under
            // that name.
            Process process = map.get(processParsor.name);

            for (String processName : processParsor.successProcessList) {
                process.setSuccessProcess(map.get(processName));
                if (!map.containsKey(processName)){
                    displayToastNotProd("processName: "+processName+" don't exist in conf");
                }
            }

            for (String processName : processParsor.failedProcessList) {
                process.setFailureProcess(map.get(processName));
                if (!map.containsKey(processName)){
                    displayToastNotProd("processName: "+processName+" don't exist in conf");
                }
            }
        }
        return map;
    }

    /**
     * The build runs under the lock, so only one thread parses; the read afterwards is outside it.
     * The lookup tries the exact key, then its lowercase form, so "SendData" falls back to
     * "senddata". A null key throws.
     */
    public Action getAction(String key) {
        synchronized (this) {
            if (this.actions == null) {
                try {
                    this.actions = parseActions();
                } catch (Exception e) {
                }
            }
        }
        if (this.actions != null) {
            Action action = this.actions.get(key);
            if(action == null) {
	            	key = key.toLowerCase();
	            	action = this.actions.get(key);
            }
            return action;
        }
        return null;
    }

    /**
     * Compares the fully qualified runtime class name, ignoring case. When several entries share a
     * class, the first one in HashMap iteration order is returned, and that order is unspecified.
     */
    public Action getActionByClassname(String key){
        synchronized (this) {
            if (this.actions == null) {
                try {
                    this.actions = parseActions();
                } catch (Exception e) {
                }
            }
        }
        if (this.actions != null) {
            Action foundAction = null;
            Iterator<Action> i = this.actions.values().iterator();
            while(i.hasNext()){
                Action action = i.next();
                if(action.getClass().getName().equalsIgnoreCase(key)){
                    foundAction = action;
                    break;
                }
            }
            return foundAction;
        }
        return null;
    }

    /**
     * Returns null when the build throws, because the exception is swallowed and the field stays
     * null.
     */
    public HashMap<String, Action> getActions() {
        try {
            if (this.actions == null) {
                this.actions = parseActions();
            }
        } catch (Exception ex) {
        }
        return this.actions;
    }

    /**
     * Same lazy build and lowercase fallback as getAction, applied to conditions.
     */
    public Condition getCondition(String key) {
        synchronized (this) {
            if (this.conditions == null) {
                try {
                    this.conditions = parseConditions();
                } catch (Exception e) {
                }
            }
        }
        if (this.conditions != null) {
            Condition condition = this.conditions.get(key);

            if(condition == null){
                key = key.toLowerCase();
                condition = this.conditions.get(key);
            }
            return condition;
        }
        return null;
    }

    public HashMap<String, Condition> getConditions() {
        try {
            if (this.conditions == null) {
                this.conditions = parseConditions();
            }
        } catch (Exception ex) {
        }
        return this.conditions;
    }

    /**
     * parseProcess builds the condition and action caches too, so this may trigger all three
     * builds.
     */
    public HashMap<String, Process> getProceses() {
        try {
            if (this.proceses == null) {
                this.proceses = parseProcess();
            }
        } catch (Exception ex) {
        }
        return this.proceses;
    }

    /**
     * Same lazy build and lowercase fallback as getAction, applied to processes.
     */
    public Process getProcess(String key) {
        synchronized (this) {
            if (this.proceses == null) {
                try {
                    this.proceses = parseProcess();
                } catch (Exception e) {
                }
            }
        }
        if (this.proceses != null){
            Process process = this.proceses.get(key);
            if(process == null) {
                key = key.toLowerCase();
                process = this.proceses.get(key);
            }
            return process;
        }
        return null;
    }

    /**
     * Own entries whose name also appears in original get ".original" appended, which renames
     * those record objects in place. For example, if both define "start", own's becomes
     * "start.original" and a lookup of "start" reaches the original's entry. Only the lists
     * change, so caches already built keep their old objects until reset is called.
     */
    public void merge(ConfigProcessParsor original) {
        HashMap<String, ConditionParsor> originalConditions = new HashMap();
        HashMap<String, ConditionParsor> ownConditions = new HashMap();

        for (ConditionParsor condition : original.conditionList) {
            originalConditions.put(condition.name, condition);
        }

        for (ConditionParsor condition : this.conditionList) {
            if(originalConditions.containsKey(condition.name)){
                condition.name = condition.name + ".original";
            }
            ownConditions.put(condition.name, condition);
        }

        // Own entries are added first, then original ones, each in HashMap value order rather than
        // configuration order; a name duplicated within one list keeps only its last record.
        this.conditionList = new LinkedHashSet();
        this.conditionList.addAll(ownConditions.values());
        this.conditionList.addAll(originalConditions.values());


        HashMap<String, ActionParsor> originalActions = new HashMap();
        HashMap<String, ActionParsor> ownActions = new HashMap();

        for (ActionParsor action : original.actionList) {
            originalActions.put(action.getName(), action);
        }

        for (ActionParsor action : this.actionList) {
            if(originalActions.containsKey(action.getName())){
                action.setName(action.getName() + ".original");
            }
            ownActions.put(action.getName(), action);
        }

        this.actionList = new LinkedHashSet();
        this.actionList.addAll(ownActions.values());
        this.actionList.addAll(originalActions.values());


        HashMap<String, ProcessParsor> originalProcesses = new HashMap();
        HashMap<String, ProcessParsor> ownProcesses = new HashMap();

        for (ProcessParsor process : original.processList) {
            originalProcesses.put(process.name, process);
        }

        for (ProcessParsor process : this.processList) {
            if(originalProcesses.containsKey(process.name)){
                process.name = process.name + ".original";
            }
            ownProcesses.put(process.name, process);
        }

        this.processList = new LinkedHashSet();
        this.processList.addAll(ownProcesses.values());
        this.processList.addAll(originalProcesses.values());
    }

    /**
     * Builds any missing cache in dependency order and lets exceptions propagate, unlike the
     * getters. An unknown type throws.
     */
    public Process parse(int type)
            throws Exception {
        Logger logger = new Logger("ConfigProcessParsor");

        if (this.conditions == null) {
            this.conditions = parseConditions();
        }

        if (this.actions == null) {
            this.actions = parseActions();
        }

        if (this.proceses == null) {
            this.proceses = parseProcess();
        }

        String initProcess;
        String typeName;

        switch(type){
            case MANUAL_PROCESS:
                initProcess = this.initialManualProcessName;
                typeName = "manual";
                break;
            case BACKGROUND_PROCESS:
                initProcess = this.initialBackgroundProcessName;
                typeName = "background";
                break;
            case END_PROCESS:
                initProcess = this.initialEndProcessName;
                typeName = "end";
                break;
            default:
                throw new Exception("Unknow type: " + type);
        }

        // With END_PROCESS and no initialEndProcessName this returns null. With MANUAL_PROCESS and
        // a name absent from the map it throws a message naming "manual".
        Process initialProcess = (initProcess != null) ? this.proceses.get(initProcess) : null;
        if ((initialProcess == null) && (type != END_PROCESS)) {
            throw new Exception("initialProcess type "+typeName+" \"" + initProcess + "\" not found");
        }
        return initialProcess;
    }

    /**
     * Exact-name lookup only, with no lowercase retry as in getProcess; an absent name throws.
     */
    public Process parse(String name)
            throws Exception {
        if (this.conditions == null) {
            this.conditions = parseConditions();
        }
        if (this.actions == null) {
            this.actions = parseActions();
        }
        if (this.proceses == null) {
            this.proceses = parseProcess();
        }
        Process recoveredProcess = this.proceses.get(name);
        if (recoveredProcess == null) {
            throw new Exception("recoveredProcess name " + name + "\" not found");
        }
        return recoveredProcess;
    }

    /**
     * The record lists are kept, so the next access rebuilds fresh objects from them, including
     * any changes made by merge.
     */
    public void reset() {
        this.conditions = null;
        this.actions = null;
        this.proceses = null;
    }

    /**
     * Checks that the three lists and the manual and background names are present, then that both
     * names are declared in processList; the end name is optional. The null checks come first so
     * initialProcessFound never receives null.
     */
    public void validate()
            throws Exception {
        if (this.actionList == null) {
            throw new Exception("Invalid json (missing actionList)");
        }
        if (this.processList == null) {
            throw new Exception("Invalid json (missing processList)");
        }
        if (this.conditionList == null) {
            throw new Exception("Invalid json (missing conditionList)");
        }
        if (this.initialManualProcessName == null) {
            throw new Exception("Invalid json (missing initialManualProcessName)");
        }
        if (this.initialBackgroundProcessName == null) {
            throw new Exception("Invalid json (missing initialBackgroundProcessName)");
        }
        if (!initialProcessFound(initialBackgroundProcessName)){
            throw new Exception("Invalid json missing initialBackgroundProcessName: "+this.initialBackgroundProcessName);
        }
        if (!initialProcessFound(initialManualProcessName)){
            throw new Exception("Invalid json missing initialManualProcessName: "+this.initialManualProcessName);
        }
    }

    public String getInitialManualProcessName() {
        return initialManualProcessName;
    }

    public void setContext(Context ctx){
        this.ctx = ctx;
    }
}
