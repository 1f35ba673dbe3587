/*
 * Checks subscription status with a GET request built from the stored authentication token and
 * lets IsSubscriberParsor store the reply. It then reads the stored flag back and reports it
 * through WrapperEvents.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.parsor.dto.IsSubscriberParsor;
import com.google.gson.Gson;

public class IsSubscriber  extends AbstractWSAction {

	HttpGetStrategy httpGetStrategy;

	@Override
	public boolean execute2(Context context) throws Exception {
		try {

			httpGetStrategy.clear();

			int projectId = FeatureFlags.getProjectId();

			String wsUrl= getWsUrl();
			String authTokens = preferences.getString("authenticationToken", "");
			// Without a stored token, no request is made and the result is false.
			if ("".equals(authTokens))
				return false;

			// Adds a separating slash when missing: a base of "api/status" with token "abc" and
			// project 7 becomes "api/status/abc?wrapper-id-project=7".
			if (wsUrl.charAt(wsUrl.length() - 1) != '/')
				wsUrl += "/";
			wsUrl += authTokens + "?wrapper-id-project=" + projectId;

			HttpWrapResponse getResponse = httpGetStrategy.execute(wsUrl, this);
			String strResponse = getResponse.getBody();
			new Gson().fromJson(strResponse , IsSubscriberParsor.class).parse(context);

			// The status is "sub" when the stored flag is true, "notsub" when it is false, and
			// "ano" when reading it throws.
			String status="notsub";

			try {
				if (preferences.getBoolean("isSubscriber_isSubscribed")) {
					status="sub";
				}
			}catch(Exception e){
				status="ano";
			}

			WrapperEvents.getInstance().sendSubscriptionNew(
					context ,
					false ,
					status
			);

		} catch (Exception ignored) {
			return false;
		}

		return true;
	}


}
