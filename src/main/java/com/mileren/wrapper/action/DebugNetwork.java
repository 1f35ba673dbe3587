/*
 * Action that copies the params' "value" string into the static, app-wide
 * MainApplication.OVERRIDE_NETWORK_CONNECTED field and always reports success. A missing key
 * stores null.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.MainApplication;
import com.google.gson.internal.LinkedTreeMap;

public class DebugNetwork extends Action {

    public DebugNetwork() {
    }

    @Override
    public boolean execute2(Context context) throws Exception {

        String value = (String) ((LinkedTreeMap) getParams()).get("value");
        MainApplication.OVERRIDE_NETWORK_CONNECTED = value;

        return true;
    }
}
