/*
 * Action that fetches subscription data from a URL template, fills in product and user ids, and
 * authenticates with HTTP Basic credentials taken from params. It parses the JSON into a map from
 * expiry time to capacity type. If the latest entry lies in the future and its type is
 * "subscribed" or "unlimited_subscription", that time is stored as "kliento_renewal_date". Errors
 * at any step are swallowed.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import helpers.Base64Encoder;
import helpers.ConfigProvider;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetSubscribeKliento extends Action {

	PreferenceStore preferences;

	public GetSubscribeKliento() {
	}

	@Override
	public boolean execute2(Context context) throws Exception {

		HttpClient httpclient = null;
		try {
			String url = getUrl();

			if (url != null) {

				// Placeholder substitution reads preferences, so the injected store must be set
				// first.
				HttpRequestBase httpGet = buildRequest(url);
				if(httpGet != null) {

					// The header is set before execute; if the user or pass param is missing, the
					// request goes out with no Authorization header.
					addAuthHeader(httpGet);

					httpclient = new DefaultHttpClient();

					HttpResponse response = httpclient.execute(httpGet);

					if (response.getStatusLine().getStatusCode() == 200) {

						String result = Utils.readStream(response.getEntity().getContent());

						Gson g = new Gson();
						LinkedTreeMap<String, Object> jsonResults = new LinkedTreeMap<String, Object>();

						jsonResults = g.fromJson(result, LinkedTreeMap.class);

						TreeMap<Long,String> subscriptions = parseSubscriptions(jsonResults);

						if(subscriptions.size() > 0){
							Map.Entry<Long,String> lastSub = subscriptions.lastEntry();
							long time = lastSub.getKey();
							// Example: entries t1 "subscribed" and a later t2 "other" make t2 the
							// last entry, so its type fails and nothing is stored, even if t1 lies
							// in the future.
							if(time > System.currentTimeMillis() &&
									(lastSub.getValue().equalsIgnoreCase("subscribed")||lastSub.getValue().equalsIgnoreCase("unlimited_subscription"))) {

								// No zone is set on the formatter, so the date is written in the
								// device's default time zone.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

								String strDate = sdf.format(new Date(lastSub.getKey()));
								preferences.put("kliento_renewal_date",strDate);

							}
						}
					}
				}
			}



		} catch (Exception e) {


		} finally {
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}

		// the renewal date is only stored; the action always reports false
		return false;
	}

	/**
	 * Walks data[].accounts[].capacities[] and keeps only capacities whose status_label equals
	 * "subscribed", ignoring case. Nodes of the wrong type are skipped, and an exception returns
	 * whatever was collected so far. Two capacities with the same time collapse into one, and the
	 * later one wins.
	 */
	private TreeMap<Long,String> parseSubscriptions(Map<String,Object> jsonResults){
			TreeMap<Long,String> subscriptions = new TreeMap<>();
		try{

			Object object = jsonResults.get("data");
			if (object instanceof ArrayList) {
				ArrayList<Object> dataArray = (ArrayList) object;
				for(Object obj : dataArray){
					if(obj instanceof Map){
						Map<String,Object> objectMap = (Map<String,Object>)obj;
						if (objectMap.containsKey("accounts")) {
							Object accounts = objectMap.get("accounts");

							if(accounts instanceof ArrayList) {
								ArrayList<Object> accountsArray = (ArrayList) accounts;

								for (Object acc : accountsArray) {
									if (acc instanceof Map) {
										Map<String,Object> accountsMap = (Map<String,Object>)acc;

										if (accountsMap.containsKey("capacities")) {
											Object capacities = accountsMap.get("capacities");
											if(capacities instanceof ArrayList) {

												ArrayList<Object> capacitiesArray = (ArrayList) capacities;
												for (Object cap : capacitiesArray) {
													if (cap instanceof Map) {

														Map<String,Object> capacitiesMap = (Map<String,Object>)cap;
														if (capacitiesMap.containsKey("status_label")) {
															Object statusLabel = capacitiesMap.get("status_label");
															if (statusLabel instanceof String) {
																if (((String) statusLabel).equalsIgnoreCase("subscribed")) {
																	// The default expiry is one week ahead:
																	// 1000*60*60*24*7 = 604,800,000 ms, which stays
																	// within int range before it is added to the long.
																	long time = System.currentTimeMillis()+(1000 * 60 * 60 * 24 * 7);
																	if (capacitiesMap.containsKey("extradata")) {
																		Object extraData = capacitiesMap.get("extradata");
																		if (extraData instanceof Map) {
																			Map<String,Object> extraDataMap = (Map<String,Object>)extraData;

																			if (extraDataMap.containsKey("nextCycleDate")) {
																				Object nextCycleDate = extraDataMap.get("nextCycleDate");
																				if (nextCycleDate instanceof String) {
																					try {

																						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

																						// The first pattern has no zone and so is read in
																						// the default time zone. If it fails, the ISO form
																						// with a numeric offset such as +0100 is tried. If
																						// both fail, the one-week default remains.
																						Date date = sdf.parse((String) nextCycleDate);
																						time = date.getTime();
																					} catch (Exception ex1) {
																						try{
																							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
																							Date date = sdf.parse((String) nextCycleDate);
																							time = date.getTime();
																						}catch (Exception ex2){
																						}
																					}
																				}
																			}

																		}
																	}


																	// When capacity_type is absent or not a string, the
																	// value stays "subscribed", which still passes the
																	// type check in execute2.
																	Object capacityType = capacitiesMap.get("capacity_type");
																	String typ = "subscribed";
																	if(capacityType instanceof String){
																		typ = (String)capacityType;
																	}
																	subscriptions.put(time,typ);


																}
															}
														}
													}

												}
											}
										}


									}
								}

							}
						}

					}
				}
			}
		}catch (Exception e){

		}

		return subscriptions;
	}

	/**
	 * Example: $product_id$ becomes the configured product_id, and $user_id$ becomes the stored
	 * KLIENTO_USER_ID, falling back to the configured user_id.
	 */
	HttpRequestBase buildRequest(String url){
		url = url.replace("$product_id$", ConfigProvider.getValue("product_id"));
		url = url.replace("$user_id$", preferences.getString(PreferenceStore.KLIENTO_USER_ID, ConfigProvider.getValue("user_id")));
		HttpGet httpGET = new HttpGet(url);
		return httpGET;

	}

	/**
	 * Joins user:pass, Base64-encodes its ISO-8859-1 bytes and sets a Basic header; a missing
	 * param leaves the request unchanged.
	 */
	public void addAuthHeader(HttpRequestBase httpPOST){
		try {
			String authKey = (String) getRequiredParam("user") + ":" + (String) getRequiredParam("pass");
			byte[] keyBytes = authKey.getBytes(StandardCharsets.ISO_8859_1);
			String encodedKey = Base64Encoder.encode(keyBytes);

			httpPOST.setHeader("Authorization", "Basic "+encodedKey);

		} catch (Exception e) {
		}
	}

	public String getUrl() {
		try {
			return (String) getRequiredParam("URL");
		} catch (ParametreNotFoundException e) {
			return null;
		}
	}

}
