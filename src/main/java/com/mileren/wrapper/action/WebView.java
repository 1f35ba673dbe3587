/*
 * Opens a web page for an action. The URL comes from a preference whose key is built from the
 * "conf" param, or else from the raw "url" param. A visible page first gets a tracking report,
 * then the URL goes either to the enclosing BillingActivity or to the shared WrapperActivity.
 * Params are read from getParams() as a Gson LinkedTreeMap, and each optional flag is false when
 * its key is absent. The preferences field must be assigned before execute2 runs, which
 * WebView_.getInstance_ does.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.billing.BillingActivity;
import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.SnowPlowManager;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.Utils;
import com.google.gson.internal.LinkedTreeMap;

import helpers.ConfigProvider;

import events.WebViewEvent;

import java.util.ArrayList;
import java.util.UUID;

public class WebView extends Action {

	PreferenceStore preferences;
	Context context;
	
	android.webkit.WebView webView;
	/**
	 * Static, so it is shared by every WebView action; each execute2 rewrites it, and it becomes
	 * true only when the param is exactly Boolean.TRUE.
	 */
	public static boolean keepVisibleUnderGame = false;
	
	public WebView(Context context){
		this.tracked = true;
		this.context = context;
	}
	
	/**
	 * Fills the three placeholders of the "conf" param to form a preference key; for example
	 * "promo_$country$" with country FR becomes "promo_fr", and the URL stored under that key is
	 * returned. A missing key or any exception yields null, so getUrl falls back to the "url"
	 * param.
	 */
	private String getConfiguredUrl() {
		String url = null;
		try {
			String key = (String) ((LinkedTreeMap)getParams()).get("conf");

			if(key != null){
				key = key.replace("$product_id$", ConfigProvider.getValue("product_id"))
						.replace("$country$", Utils.getCountryIso(context).toLowerCase())
						.replace("$lang$", Utils.getLanguage(context).toLowerCase());

				url = preferences.getString(key, null);
			}
		} catch (Exception e) {
		}
		return url;
	}	

	@Override
	public boolean execute2(Context context) throws Exception {
		// A key that is present but not a boolean fails the cast and throws out of execute2.
		boolean runInBrowser = (((LinkedTreeMap<String, Object>)getParams()).get("runInBrowser") != null) ? (boolean)((LinkedTreeMap<String, Object>)getParams()).get("runInBrowser") : false;
		boolean canGoBack = (((LinkedTreeMap<String, Object>)getParams()).get("canGoBack") != null) ? (boolean)((LinkedTreeMap<String, Object>)getParams()).get("canGoBack") : false;
		boolean isShortUrl = (((LinkedTreeMap<String, Object>)getParams()).get("shortUrl") != null) ? (boolean)((LinkedTreeMap<String, Object>)getParams()).get("shortUrl") : false;
		boolean reload = (((LinkedTreeMap<String, Object>)getParams()).get("forceReload") != null) ? (boolean)((LinkedTreeMap<String, Object>)getParams()).get("forceReload") : false;

		// Stays null when the param is absent, and null is then passed on to openUrl.
		String[] observerActions = null;
		ArrayList<String> arrayListObservers = (ArrayList<String>)((LinkedTreeMap<String, Object>)getParams()).get("observerActions");
		if(arrayListObservers != null){
			observerActions = arrayListObservers.toArray(new String[0]);
		}

		// Saved before the URL is resolved, so it is kept even when the action then returns false.
		String trackId = (String)((LinkedTreeMap<String, Object>)getParams()).get("wrapper-track-id");
		if(trackId != null)
			preferences.put("wrapper-track-id", trackId);
		
		// The concatenation turns a missing id into the text "null" instead of throwing.
		String id = ""+((LinkedTreeMap<String, Object>)getParams()).get("id");
		try {
			keepVisibleUnderGame = Boolean.TRUE.equals(((LinkedTreeMap<String, Object>)getParams()).get("keepVisibleUnderGame"));
		} catch(Exception e) {}

		String url = getUrl();
		// Without a URL nothing is tracked or opened.
		if(url == null) {
			return false;
		}

		SnowPlowManager.trackSelfDescribing(new WebViewEvent("webview "+id, UUID.randomUUID()));
		boolean visible = (Boolean) getParamOrDefault("visible", Boolean.TRUE);
		if( visible ){
			try {
				setTracked(true);

				LinkedTreeMap<String, Object> newtonKeys = (LinkedTreeMap<String, Object>) getParamOrDefault("newtonKeys", new LinkedTreeMap<String, Object>());

				newtonKeys.put("WebviewId", id);

				String[] urlParts = url.split("/");
				if(getName().equals(getClassName())){
					// an action without its own name takes the page's file name
					name = urlParts[urlParts.length-1];
					newtonKeys.put("WebviewName", name);
				} else {
					newtonKeys.put("WebviewName", getName());
				}

				// A pending "wsLastError" is consumed here, so it is attached to the report of
				// only the next visible web view.
				String err = preferences.getString("wsLastError", null);
				if(err != null) {
					preferences.removeValue("wsLastError");
					newtonKeys.put("ErrorActionName", preferences.getString("wsLastName", null));
					newtonKeys.put("ErrorCode", err);
				}

				newtonKeys.put("WebviewFilename", urlParts[urlParts.length-1]);

				putValue("newtonKeys", newtonKeys);
				setReported(false);
				sendSimpleReport(true);
			} catch(Exception e){}
		}
		
		// Inside BillingActivity only the URL, short-URL flag, variables, back flag and name are
		// used, and reload, visibility, browser and observer options are dropped; a failure from
		// WrapperActivity returns false.
		if(context instanceof BillingActivity){
			((BillingActivity)context).loadWebView(url, isShortUrl, getVariables(), canGoBack, getName());
		} else {
			try {
				WrapperActivity.getInstance().openUrl(url, id, getVariables(), reload, visible, runInBrowser, canGoBack, observerActions, getName());
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For the class "WebView" and a name "offer" this gives "WebView_offer"; when the name equals
	 * the class name, only the class name is returned.
	 */
	@Override
	public String getEventName() {
		String name = getName();
		String className = getClassName();
		if(!name.equals(className))
			name = className + "_" + name;
		return name;
	}
	
	/**
	 * A URL found through the "conf" preference always wins over the literal "url" param.
	 */
	protected String getUrl() {
		String url = getConfiguredUrl();
		if(url == null)
			url = (String) ((LinkedTreeMap<String, Object>)getParams()).get("url");
		return url;
	}
	
	/**
	 * Returns null when no "variables" param is given.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> getVariables(){
		return (ArrayList<String>)((LinkedTreeMap<String, Object>)getParams()).get("variables");
	}

}
