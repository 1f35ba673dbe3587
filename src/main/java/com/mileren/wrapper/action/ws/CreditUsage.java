/*
 * Reports credit usage. It builds a JSON payload from common, user and device params, the
 * "wrapper-pid" param and a stored msisdn, sends it with sendRequest, and applies the reply
 * through ConfigParsor. Unless the action runs in the background, tracking is refreshed before the
 * request, and the popup is cancelled afterwards even on failure.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class CreditUsage extends WebServiceAbstract {

	@Override
	String getActionName() {
		return "creditUsage";
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		boolean success = true;
		if(!isBackground())
			Utils.refreshTracking();

		try {

			JSONObject param = new JSONObject();

			addCommonParams(param);
			addUserParams(param);
			addDeviceInfo(context, param);

			param.accumulate("wrapper-pid", (String)((LinkedTreeMap)getParams()).get("wrapper-pid"));

			// Falls back to an empty value when the preference is missing.
			String msisdn = "";
			try {
				msisdn = preferences.getString("buongiorno_wrap_proto_msisdn");
			} catch (PreferenceNotFoundException e) {}

			addMsisdn(param, msisdn);

			HttpResponse response = sendRequest(msisdn, param, context);
			String content = Utils.readStream(response.getEntity().getContent());
			Gson gson = new Gson();
			// The body is parsed and applied before the status is checked, so a parsable non-200
			// body is still applied while success becomes false.
			ConfigParsor config = gson.fromJson(content, ConfigParsor.class);
			config.parse(context);
			success = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			success = false;
		} finally {
			if(!isBackground())
				Utils.cancelPopup();
		}
		return success;
	}

}
