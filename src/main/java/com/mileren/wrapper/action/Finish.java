/*
 * Action that finishes the activity Utils reports as current. Any exception, including a null
 * activity, is ignored and success is reported.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.util.Utils;

public class Finish extends Action {

	public Finish() {
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		try {
			Utils.getCurrentActivity().finish();
		} catch (Exception e) {
		}
		return true;
	}

}
