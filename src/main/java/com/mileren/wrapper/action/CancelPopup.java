/*
 * Closes the current popup through Popup.dismissCurrent and sends a report that is on by default,
 * unless disableAutoClose was called beforehand.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;

public class CancelPopup extends Action {


    PreferenceStore preferences;
    private boolean autoClose = true;

    @Override
    public boolean execute2(Context context) throws Exception {

        Popup.dismissCurrent();

        if(autoClose)
            sendSimpleReport(true);

        return true;
    }

    public void disableAutoClose() {
        this.autoClose = false;
    }
}
