/*
 * Checks the user's paying status on a background thread and records it in two preferences whose
 * key names come from the "is_subs" and "next_recon" parameters. The caller blocks on the static
 * results map until the checker notifies it; a "RESULT" entry then supplies the paying flag and
 * the next billing date.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.newton.NewtonPaymentObj;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class SubscribeCheck extends Action {

	@Override
	public boolean execute2(Context context) throws Exception {
		try {
			results = new HashMap();
			// checkUserPaying runs on another thread, so its notify (at once when the user can't be
			// checked) lands only once wait() has released the monitor.
			synchronized(results) {
				new Thread(() -> WrapperEvents.getInstance().checkUserPaying(context, results)).start();
				results.wait();
				if (results.containsKey("RESULT")) {
					NewtonPaymentObj o = (NewtonPaymentObj)results.get("RESULT");
					// The date format defaults to an ISO-like pattern with a numeric zone offset.
					// is_subs is stored as 1 or 0, and any exception makes execute2 return false.
					SimpleDateFormat sdf2 = new SimpleDateFormat((String)getParamOrDefault("dateFormat", "yyyy-MM-dd'T'HH:mm:ssZ"), Locale.ENGLISH);
					String is_subs = (String)((LinkedTreeMap)getParams()).get("is_subs");
					String next_recon = (String)((LinkedTreeMap)getParams()).get("next_recon");
					preferences.put(is_subs, o.isPaying()?1:0);
					preferences.put(next_recon, sdf2.format(o.getPayment().getNextBilling()));

				}
			}
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	public static HashMap results;
	PreferenceStore preferences;
}
