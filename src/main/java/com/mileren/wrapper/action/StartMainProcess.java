/*
 * Calls start(true) on the current WrapperActivity, swallows any exception, and always returns
 * true.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.WrapperActivity;

public class StartMainProcess extends Action {

	@Override
	public boolean execute2(Context context) throws Exception {
		try {
			WrapperActivity.getInstance().start(true);
		}
		catch (Exception e) {
		}

		return true;
	}

}
