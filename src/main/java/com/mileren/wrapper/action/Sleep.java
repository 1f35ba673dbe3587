/*
 * Blocks the calling thread for a Double parameter in seconds; for example, 1.5 sleeps 1500 ms.
 */
package com.mileren.wrapper.action;

import android.content.Context;

public class Sleep extends Action {

	@Override
	public boolean execute2(Context context) throws Exception {
		Thread.sleep(Double.valueOf(((Double)getParams())*1000).longValue());
		return true;
	}

}
