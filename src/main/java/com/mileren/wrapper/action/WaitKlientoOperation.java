/*
 * Defers a configured process until an operation event arrives. execute2 resolves the "process"
 * parameter through ConfigParsor and registers this listener; the first event whose key matches
 * the operation id unregisters it and runs the process with the context saved in execute2.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.OperationRegistry;
import com.mileren.wrapper.preference.PreferenceStore;

public class WaitKlientoOperation extends Action implements OperationRegistry.OperationListener {

	@Override
	public void onOperationEvent(String key, String value) {
		if (key.equalsIgnoreCase(PreferenceStore.KLIENTO_OPERATION_ID)) {
			OperationRegistry.unregister(this);
			runProcess();
		}
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		this.context = context;
		try {
			Object proc = getParamOrDefault("process", null);
			// Returns false without registering when the parameter is missing or unknown, or when
			// the lookup throws.
			if (proc == null) return false;
			process = ConfigParsor.getProcess(proc.toString());
			if (process == null) return false;
			OperationRegistry.register(this);
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	public void runProcess() {
		try {
			com.mileren.wrapper.Process process = this.process;
			if (process != null) {
				process.run(context);
			}
		}
		catch (Exception e) {
		}
	}

	com.mileren.wrapper.Process process = null;
	Context context = null;
}
