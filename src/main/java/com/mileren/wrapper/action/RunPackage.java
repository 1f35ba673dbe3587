/*
 * Launches an installed app by the package name in the parameter map's "name" entry. It tries the
 * name itself, then the name plus ".debug", and starts the launch intent it finds in a new task.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mileren.wrapper.StartActivity;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

public class RunPackage extends Action {

	public RunPackage(Context context) {
		this.instance = this;
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		String pkg = (String)((LinkedTreeMap)getParams()).get("name");
		PackageManager manager = context.getPackageManager();
		Intent runIntent = null;
		try {
			runIntent = manager.getLaunchIntentForPackage(pkg);
		}
		catch (Exception e) {
		}
		// Lookup failures are swallowed above, so null here means the plain name did not resolve;
		// for example, com.a.b is retried as com.a.b.debug.
		if (runIntent == null) {
			try {
				runIntent = manager.getLaunchIntentForPackage(pkg+".debug");
			}
			catch (Exception e) {

			}
		}
		if (runIntent == null) {
			return false;
		}
		runIntent.setAction(Intent.ACTION_RUN);
		runIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		runIntent.putExtra("appname", context.getApplicationContext().getPackageName());
		StartActivity.startActivity(context, runIntent);
		return true;
	}

	private static RunPackage instance;
	PreferenceStore preferences;

}
