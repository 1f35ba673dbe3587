/*
 * Asks the web service whether the current user is authorized and copies the answer into stored
 * preferences. execute2 first clears the previous authorization flags. It then builds a POST
 * request with a WSSE header and project, content, version, user and country parameters, and sends
 * it. On HTTP 200 the JSON body becomes an IsAuthParsor whose parse(context) stores prefixed keys,
 * and the landing-page and is-authorized keys are then copied to their KLIENTO_ entries.
 * preferenceStore and httpStrategy are set by the GetKlientoIsAuth_ subclass and must be in place
 * before execute2 runs.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.parsor.dto.IsAuthParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.WrapperInfo;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import helpers.WsseHelper;

public class GetKlientoIsAuth extends AbstractWSAction {
	PreferenceStore preferenceStore;

	public GetKlientoIsAuth() {
	}

	HttpPostStrategy httpStrategy;

	@Override
	public boolean execute2(Context context) throws Exception {
		// Both flags are cleared before anything else, so a call that fails or stops early leaves
		// no earlier authorization value behind.
		preferenceStore.removeValue(PreferenceStore.KLIENTO_IS_AUTH);
		preferenceStore.removeValue(IsAuthParsor.PREFIX + "_" + "is-authorized");

		// Reset before adding anything, so that headers or params from an earlier use of the same
		// strategy are not sent again.
		httpStrategy.reset();
		httpStrategy.addHeader("x-wsse", WsseHelper.getHeader());

		httpStrategy.addParam("wrapper-id-project", "" + FeatureFlags.getProjectId());
		httpStrategy.addParam("wrapper-id-content", "" + FeatureFlags.getContentId());
		httpStrategy.addParam("wrapper-version", "" + WrapperInfo.VersionWrapper);
		httpStrategy.addParam("workflow-version", "" + FeatureFlags.getWorkflowVersion());
		// getPackageInfo runs outside the try block, so if it throws, the exception reaches the
		// caller instead of producing false.
		String gameVersion = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		httpStrategy.addParam("game-version", gameVersion);
		// When no user id has been stored yet, the FeatureFlags default is sent.
		// GetKlientoOperation is one place that stores this key.
		String userId = preferenceStore.getString(PreferenceStore.KLIENTO_USER_ID, FeatureFlags.getDefaultUserId());
		httpStrategy.addParam("user-id", userId);
		String country = FeatureFlags.getCountry();
		httpStrategy.addParam("country", country);

		try {
			HttpWrapResponse res = httpStrategy.send(getWsUrl(), this);
			// A null response or any status other than 200 skips parsing and ends at the final
			// return false.
			if (res != null && res.getStatusCode() == HttpURLConnection.HTTP_OK) {
				// Récupération du résultat json
				String json = res.getBody();


				// Convertion json to parsor
				Gson gson = new Gson();
				IsAuthParsor parsor = gson.fromJson(json, IsAuthParsor.class);

				// Lancement du parse
				parsor.parse(context);

				// The landing page is optional: when the key is absent, nothing is copied and the
				// call does not fail.
				if(preferenceStore.containsKey(IsAuthParsor.PREFIX + "_" + "landing-page")) {
					preferenceStore.put(PreferenceStore.KLIENTO_LANDING_PAGE, preferenceStore.getString(IsAuthParsor.PREFIX + "_" + "landing-page"));
				}
				// On set la preference si is-authorized est ok
				if(preferenceStore.containsKey(IsAuthParsor.PREFIX + "_" + "is-authorized")) {
					// Success depends on whether the key is present, not on its value. A parsed
					// false is stored as false and the method still returns true.
					preferenceStore.put(PreferenceStore.KLIENTO_IS_AUTH, preferenceStore.getBoolean(IsAuthParsor.PREFIX + "_" + "is-authorized"));
				} else {
					return false;
				}

				return true;
			}
		} catch (Exception e) {
		}

		// Reached on a non-200 response or on any exception from sending or parsing, which the
		// empty catch discards.
		return false;
	}
}
