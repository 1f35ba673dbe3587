/*
 * Names the action sendUserStats, but execute sends nothing and always returns true.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

public class SendStats extends WebServiceAbstract {
	
	@Override
	String getActionName() {
		return "sendUserStats";
	}
	
    @Override
    public boolean execute(Context context) throws Exception {
        return true;
    }
}
