/*
 * Shows the preferences menu, blocks the calling thread until other code notifies this action,
 * then runs the configured follow-up steps. The "action" and "process" parameters name an action
 * and a process that are looked up in ConfigParsor. A name that is given but not found throws,
 * while exceptions raised by the found action or process are swallowed.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferencesMenu_;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

public class ChoosePreference extends Action {

    @Override
    public boolean execute2(final Context context) throws Exception {
        String actionName = null;
        String processName = null;

        this.context = context;

        // A value that is not a string makes the cast throw; the catch then leaves the name null,
        // so that step is skipped.
        try{
            actionName = (String) ((LinkedTreeMap) this.getParams()).get("action");
        }catch (Exception exc){
            // no action
        }

        try {
            processName = (String) ((LinkedTreeMap) this.getParams()).get("process");
        } catch (Exception exc){
            // no process
        }

        PreferencesMenu_.from(context).show(1);

        // The caller's thread stays blocked here until some other code calls notify or notifyAll
        // on this same instance.
        synchronized (this) {
            this.wait();
        }

        // Runs only when a name was given and the parser and its action table both exist.
        if (actionName != null && ConfigParsor.getParsor() != null && ConfigParsor.getParsor().getActions() != null) {
            Action action = ConfigParsor.getParsor().getActions().get(actionName);
            if (null == action)
                throw new Exception("Action " + actionName + " not found");
            try{
                action.execute2(context);
            }catch (Exception exc)
            {

            }
        }

        if (processName != null && ConfigParsor.getParsor() != null && ConfigParsor.getParsor().getProceses() != null) {
            com.mileren.wrapper.Process process = ConfigParsor.getParsor().getProceses().get(processName);
            if (null == process)
                throw new Exception("Process " + processName + " not found");
            try{
                process.run(context);
            }catch (Exception exc)
            {
                // do nothing
            }
        }


        return true;
    }

    PreferenceStore preferences;

    private Context context;

}
