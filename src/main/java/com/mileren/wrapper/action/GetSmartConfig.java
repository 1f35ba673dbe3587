/*
 * Action that downloads JSON from the required URL parameter and stores each string entry of its
 * top-level "data" object in the PreferenceStore. It returns true only after a 200 response whose
 * body has a "data" key. A missing URL, any other status or any exception returns false. The HTTP
 * client is shut down in finally whenever one was created.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetSmartConfig extends Action {

	PreferenceStore preferences;

	public GetSmartConfig() {
	}

	@Override
	public boolean execute2(Context context) throws Exception {

		HttpClient httpclient = null;
		try {
			String url = getUrl();

			if (url != null) {

				HttpGet httpGet = new HttpGet(url);
				httpclient = new DefaultHttpClient();

				HttpResponse response = httpclient.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					String result = Utils.readStream(response.getEntity().getContent());

					Gson g = new Gson();
					LinkedTreeMap<String, Object> jsonResults = new LinkedTreeMap<String, Object>();

					jsonResults = g.fromJson(result, LinkedTreeMap.class);
					if (jsonResults.containsKey("data")) {
						Object obj = jsonResults.get("data");

						// Data that is not a map still counts as success but stores nothing.
						// Non-string values such as numbers or nested objects are skipped.
						if (obj instanceof Map) {
							Map<Object, String> inner = (Map<Object, String>) obj;

							for (Object keyO : inner.keySet()) {
								String key = (String) keyO;
								Object value = inner.get(key);

								if (value instanceof String) {
									this.preferences.put(key, (String) value);
								}
							}
						}

						return true;
					}
				}
			}

		} catch (Exception e) {
		} finally {
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}

		// request failed (keeping previous config)
		return false;
	}

	/**
	 * Turns a missing URL parameter into null so that execute2 skips the request.
	 */
	public String getUrl() {
		try {
			return (String) getRequiredParam("URL");
		} catch (ParametreNotFoundException e) {
			return null;
		}
	}

}
