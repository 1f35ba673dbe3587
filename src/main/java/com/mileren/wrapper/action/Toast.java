/*
 * Shows the parameter as long toasts: one toast for a plain string, or one per entry of the "text"
 * list when the parameter is a map. Any other type shows nothing.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class Toast extends Action {

	public Toast() {
		// Instances start out tracked, and execute2 clears the flag after showing the messages.
		tracked = true;
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		Object data = getParams();
		if (data instanceof String) {
			showToast((String)data, context);
		}
		else
		if (data instanceof LinkedTreeMap) {
			ArrayList<String> list = getStringList("text");
			for (String text : list) {
				showToast(text, context);
			}
		}
		setTracked(false);
		return true;
	}

	public void showToast(String text, Context context) {
		android.widget.Toast toast = android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_LONG);
		toast.show();
	}
}
