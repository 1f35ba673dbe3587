/*
 * Action that calls Utils.exit(0), swallows any exception and reports success if control returns.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.util.Utils;

public class Exit extends Action {

	public Exit() {
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		try {
			Utils.exit(0);
		} catch (Exception e) {
		}
		return true;
	}

}
