/*
 * Turns a stored operation id into authorization state and a user id through the web service.
 * execute2 removes both the prefixed and the KLIENTO_ copies of user-id and is-authorized. It then
 * posts the project id, operation id and country with a WSSE header. On HTTP 200 the body is
 * parsed by IsAuthParsor, and the parsed keys are copied into KLIENTO_IS_AUTH and KLIENTO_USER_ID.
 * GetKlientoIsAuth later sends the stored user id as its user-id parameter.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.parsor.dto.IsAuthParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import helpers.WsseHelper;

public class GetKlientoOperation extends AbstractWSAction {
	PreferenceStore preferenceStore;

	public GetKlientoOperation() {
	}

	HttpPostStrategy httpStrategy;

	@Override
	public boolean execute2(Context context) throws Exception {
		// The prefixed keys are removed too, so a value left by an earlier parse cannot be copied
		// again when the new response lacks it.
		preferenceStore.removeValue(IsAuthParsor.PREFIX + "_" + "user-id");
		preferenceStore.removeValue(PreferenceStore.KLIENTO_USER_ID);
		preferenceStore.removeValue(IsAuthParsor.PREFIX + "_" + "is-authorized");
		preferenceStore.removeValue(PreferenceStore.KLIENTO_IS_AUTH);

		httpStrategy.reset();
		httpStrategy.addHeader("x-wsse", WsseHelper.getHeader());

		httpStrategy.addParam("wrapper-id-project", "" + FeatureFlags.getProjectId());
		// Defaults to null when no operation id is stored. The parameter is added either way.
		String operationId = preferenceStore.getString(PreferenceStore.KLIENTO_OPERATION_ID, null);
		httpStrategy.addParam("operation-id", operationId);
		String country = FeatureFlags.getCountry();
		httpStrategy.addParam("country", country);

		try {
			HttpWrapResponse res = httpStrategy.send(getWsUrl(), this);
			if (res != null && res.getStatusCode() == HttpURLConnection.HTTP_OK) {
				// Récupération du résultat json
				String json = res.getBody();


				// Convertion json to parsor
				Gson gson = new Gson();
				IsAuthParsor parsor = gson.fromJson(json, IsAuthParsor.class);

				// Lancement du parse
				parsor.parse(context);

				// On set la preference si is-authorized est ok
				if(preferenceStore.containsKey(IsAuthParsor.PREFIX + "_" + "is-authorized")) {
					// A missing is-authorized key returns false before user-id is checked, so the
					// user id is not copied in that case.
					preferenceStore.put(PreferenceStore.KLIENTO_IS_AUTH, preferenceStore.getBoolean(IsAuthParsor.PREFIX + "_" + "is-authorized"));
				} else {
					return false;
				}
				// user-id is optional: success is reported even when only is-authorized was
				// parsed.
				if(preferenceStore.containsKey(IsAuthParsor.PREFIX + "_" + "user-id")) {
					preferenceStore.put(PreferenceStore.KLIENTO_USER_ID, preferenceStore.getString(IsAuthParsor.PREFIX + "_" + "user-id"));
				}

				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
}
