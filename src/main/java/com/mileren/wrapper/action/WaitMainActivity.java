package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.WrapperActivity;

public class WaitMainActivity extends Action {

	public static WaitMainActivity getInstance() {
		return instance;
	}

	/**
	 * Every construction overwrites the shared static instance.
	 */
	public WaitMainActivity(Context context) {
		this.instance = this;
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		if (!WrapperActivity.isResumedState()) {
			waiting = true;
			// Blocks until another thread clears waiting and notifies this instance, or the wrapper
			// resumed before waiting was set; the loop rechecks after each wakeup.
			synchronized(instance) {
				while (waiting && !WrapperActivity.isResumedState()) {
					instance.wait();
				}
			}
		}
		return true;
	}

	private static WaitMainActivity instance;
	public static boolean waiting;
}
