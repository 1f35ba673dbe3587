/*
 * Fetches the event-flow configuration, merges it through ConfigParsor, and switches the
 * application's main process to the one it names. execute is synchronized per object: it builds
 * the request, parses any JSON that comes back, then runs startProcess. startProcess picks the
 * process from the config's initial manual name, or from state saved in the WRPPROC shared
 * preferences, or falls back to process 1. It cancels whatever main and builtin processes are
 * running, and then starts or resumes the chosen one. The processes are shared through the static
 * fields of MainApplication.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;
import android.content.SharedPreferences;

import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.parsor.ConfigProcessParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.util.Utils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Fetches the event flow configuration and starts the configured process.
 */
public class EventCheck extends UpdateWebviews {
	
	/**
	 * Stays null when the config gives no initial manual name, which makes startProcess fall back
	 * to saved state.
	 */
	private String manualProcessName = null;

	/**
	 * Returns false when mergeJson yields null, and then no process is started.
	 */
	private boolean parseConfig(final String json) throws Exception {
		ConfigProcessParsor configProcess = ConfigParsor.mergeJson(appContext, json);
		
		if (configProcess != null) {
			manualProcessName = configProcess.getInitialManualProcessName();
		}
		
		return configProcess != null;
	}
	
	private void startProcess() throws Exception {
		
		// Waits up to about five seconds (500 polls of 10 ms) for a main process to appear; the
		// returned liveness is ignored here.
		waitForMainProcess();
		
		com.mileren.wrapper.Process process = null;
		
		boolean resume = false;
		
		int indx = -1;
		boolean cond = true;
		
		// Only when the config named no process is the saved name, condition and index read. The
		// flow then resumes; for example, a saved index of 3 calls resume(appContext, cond, 3).
		if (manualProcessName == null) {
			SharedPreferences prefs = appContext.getSharedPreferences("WRPPROC", Context.MODE_PRIVATE);
			manualProcessName = prefs.getString("WRPPROC.Name", null);
			cond = prefs.getBoolean("WRPPROC.Cond", true);
			indx = prefs.getInt("WRPPROC.Indx", -1);
			
			resume = true;
		}
		if (manualProcessName != null) {
			process = ConfigParsor.getProcessNoParse(manualProcessName);
		}
		else {
			// No name from either source: process 1 starts fresh, because resume is forced back to
			// false.
			process = ConfigParsor.getProcessNoParse(1);
			resume = false;
		}
		
	    
		if (process != null) {
	    	// Old processes are cancelled before mainProcess is replaced, so two flows never share
	    	// that field.
	    	stopProcesses();
	    	
			MainApplication.mainProcess = process;
			if (!resume) {
				process.start(appContext);
			}
			else {
				
				process.resume(appContext, cond, indx);
			}
	    }
	}
	
	private boolean stopProcesses() throws Exception {
		boolean ret = false;
		
		if (MainApplication.mainProcess != null) {
			MainApplication.mainProcess.cancel(false);
		}
		
		if (MainApplication.builtinProcess != null) {
			// Records whether the builtin process was alive before it was cancelled; callers here
			// ignore the result.
			ret = MainApplication.builtinProcess.isAlive();
			MainApplication.builtinProcess.cancel(false);
		}
		
		return ret;
	}
	
	private boolean waitForMainProcess() throws Exception {
		for (int i=0; i < 500; i++) {
			if (MainApplication.mainProcess != null) break;
			Thread.sleep(10);
		}
		if (MainApplication.mainProcess != null) {
			return MainApplication.mainProcess.isAlive();
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Always returns true, whether the fetch returns nothing, parsing fails, or an exception is
	 * thrown.
	 */
	@Override
	public synchronized boolean execute(Context context) throws Exception {
		
	    if (!isBackground()) {
	  		  Utils.refreshTracking();
	  	}
	    
	    // Runs before the fetch; it is called on every execute, including background runs.
	    prepare(context);
	    
	    try {
			String json = fetchConfigJson();
		
			if (json != null) {
			  if (parseConfig(json)) {
			  	
			  	  startProcess();
			  
			  }
			  
		    }
		}
		catch (Exception ignore) {
			return true;
		}
		finally {
			if (!isBackground()) {
				Utils.cancelPopup();
			}
		}
	    
	    return true;
	}
	
	private String fetchConfigJson() throws Exception {
		 String responseStr = null;
		
		   // The stored md5, or an empty string if none is stored, goes into the base request
		   // object.
		   JSONObject jsonObject = UpdateWebviews.createBaseObject(preferences.getString("md5", "")); 
		 
		   addRequestParams(jsonObject);
		   
		   addDeviceParams(jsonObject);
		   
		   addUserParams(jsonObject);
		   
		 		   
		   String msisdn = "";
		   try { msisdn = preferences.getString("buongiorno_wrap_proto_msisdn"); } catch (PreferenceNotFoundException ignore) {};
     
		   buildUrl(msisdn);
		   
		   ArrayList<Header> headers = new ArrayList<Header>();
		   String countryCode = Utils.getCountryIso(appContext);
		   // The header is added only when a country ISO code is available.
		   if (countryCode != null) {
		   	 headers.add(new BasicHeader("x-country-code", countryCode));
		   }
		   HttpResponse response =  requestWithHeaders(msisdn, jsonObject, appContext, headers);
		   // Only a 200 reply yields a body; any other status, or a null response, returns null
		   // and nothing is started.
		   if (response != null) {
			   if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				   responseStr = Utils.readStream(response.getEntity().getContent());
			   }
		   }
		  
		   return responseStr;
	}

	/**
	 * URL precedence is the WSURL param first, then the stored event URL, then the base URL plus
	 * getEventFlow. Each candidate that fails isValidUrl falls through to the next.
	 */
	@Override
	public String buildUrl(String msisdn) {
		
		
		String eventCheckUrl = "";
		try { eventCheckUrl = (String)((LinkedTreeMap)this.getParams()).get("WSURL"); } catch (Exception ignore) {};
		
		
		if (!isValidUrl(eventCheckUrl)) {
			try { eventCheckUrl = preferences.getEventUrl(); } catch (PreferenceNotFoundException e) {};
			if (!isValidUrl(eventCheckUrl)) {
				eventCheckUrl = getBaseUrl(msisdn)+getEndpoint();
			}
		}
		return eventCheckUrl;
	}

	@Override
	String getEndpoint() {
		return "getEventFlow";
	}

}
