/*
 * Action that copies the params' "value" string into the static, app-wide
 * MainApplication.OVERRIDE_OPERATOR field and always reports success. A missing key stores null.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.MainApplication;
import com.google.gson.internal.LinkedTreeMap;

public class DebugOperator extends Action {

    public DebugOperator() {
    }

    @Override
    public boolean execute2(Context context) throws Exception {

        String value = (String) ((LinkedTreeMap) getParams()).get("value");
        MainApplication.OVERRIDE_OPERATOR = value;

        return true;
    }
}
