/*
 * Fetches a configuration payload from a web service and applies it locally. execute stores the
 * Context, then fetchWSPreferences builds a JSON body from default, user, session, screen and OS
 * fields, adds a country header when one is known, and posts it through sendRequestWithHeaders. A
 * 200 body is broadcast through WrapperEvents and handed to ConfigParsor, while failures record
 * preference flags, emit events and end in a false result. The screen helpers read the context
 * field, so they only work after execute has assigned it.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWSPreferences extends WebServiceAbstract {
	

	

  /**
   * Set at the start of each execute call and shared by the fetch and the screen helpers.
   */
  Context context;

	
	@Override
	String getActionName(){
		return "getCacheWebView";
	}

	

	
	     /**
	      * If reading the display fails, metrics keeps densityDpi 0 and the result is "ldpi".
	      * Buckets use the standard upper bounds of 120, 160, 240, 320 and 480 dpi; for example
	      * 400 dpi passes 320 and lands in "xxhdpi", and anything above 480 is "xxxhdpi".
	      */
	     private String getScreenDensityBucket() {
	    	 DisplayMetrics metrics = new DisplayMetrics();
	    	 
	    	 try {
				Display d = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				d.getMetrics(metrics);
	           
			} catch (Exception e) {
			}

	           
	      /* Determine screen density bucket */
	      int density = metrics.densityDpi;          
	      	      
	      if(density<=DisplayMetrics.DENSITY_LOW)
	          return "ldpi";
	      else if(density<=DisplayMetrics.DENSITY_MEDIUM)
	      return "mdpi";
	      else if(density<=DisplayMetrics.DENSITY_HIGH) 
	          return "hdpi";
	      else if(density<=DisplayMetrics.DENSITY_XHIGH) 
	          return "xhdpi";
	      else if(density<=DisplayMetrics.DENSITY_XXHIGH) 
	          return "xxhdpi";
	      else return "xxxhdpi";
	      
	   }
	 

	
	private String fetchWSPreferences() throws  Exception , IOException, SocketException{
		
		ArrayList<Header> arrayList=new ArrayList<Header>();
		
		context.getFilesDir();
	
		JSONObject json=new JSONObject();
		addDefaultFields(json);
		addUserFields(context,json);
		addSessionFields(json);
		addScreenInfo(json);
		addOsInfo(json);

		
		// Stays empty when no msisdn is stored, and the request is still sent.
		String msisdn="";
		try {
			msisdn= preferences.getString("buongiorno_wrap_proto_msisdn");
		} catch (PreferenceNotFoundException e) {
			
		}
		
		
		String iso_code=Utils.getCountryIso(context);
		if(iso_code!=null)
			arrayList.add(new BasicHeader("x-country-code",iso_code));	
		
		HttpResponse resp=sendRequestWithHeaders(msisdn,json,context,arrayList);
		
		// A null response sets a waiting-for-network flag in preferences and aborts with an
		// exception, which execute turns into false.
		if(resp==null){
			preferences.put("waitNetworkForRunBackgroundProcess","true");
			throw new Exception("WS call "+describeCall(msisdn)+" failed");
		}
		
		int resultCode = resp.getStatusLine().getStatusCode();
		String content_type=resp.getEntity().getContentType().getValue();	
		// The body is read before the status check, so both the success path and the error message
		// below can use it.
		String wsResp=Utils.readStream(resp.getEntity().getContent());
		
		if(resultCode!=HttpStatus.SC_OK){
			
			String wsError=null;
			 try { 
				 
 				// A JSON body without a status member yields the text "null" here, which is
 				// non-null, so the code:reason fallback only applies when parsing throws, for
 				// example on a non-JSON body.
 				wsError = new Gson().fromJson(wsResp, new HashMap().getClass()).get("status") + "";
 				
 				preferences.put("wsLastError", wsError);
 				preferences.put("wsLastName", "GetWSPreferences");
 		         
 	        } catch (Exception le) { 
 	        } 

			
			if(wsError==null)
			wsError=resultCode+":"+resp.getStatusLine().getReasonPhrase();

				WrapperEvents.getInstance().sendJsonUpdate(
						"getWSPreferences", "" + resultCode,
						wsError, null, null);

			
			throw new Exception("resultCode "+resultCode+" with message: "+wsResp);
		}
		
		
		

		
		return wsResp;
		
	}
	
	/**
	 * Synchronized so two callers cannot overwrite the shared context field mid-fetch. Returns
	 * true only when the fetch and parse complete. Network exceptions are reported by event; other
	 * failures, including non-200 codes already reported inside the fetch, return false with no
	 * further event.
	 */
	@Override
	public synchronized boolean execute(Context context) throws Exception {
		if(!isInProgress()) Utils.refreshTracking();
		this.context=context;
		try {
			String strResponse = fetchWSPreferences();
			if(strResponse!=null){

					WrapperEvents.getInstance().sendStringEventWithPrefs("getWSPreferences",
							 "200",
							strResponse, preferences);
					
					// Parsing happens after the event, so listeners see the raw body even if
					// parsing then throws and execute returns false.
					new Gson().fromJson(strResponse, ConfigParsor.class).parse(context,false);
					
				} else {
					WrapperEvents.getInstance().sendStringEvent("getWSPreferences", "",
							"No json received");
				}
		}catch (SocketException e) {
			if(!isInProgress()) Utils.cancelPopup();
			WrapperEvents.getInstance().sendStringEvent("getWSPreferences", "", "No Network (SocketException)");
			return false;
		} catch (UnknownHostException e) {
			if(!isInProgress()) Utils.cancelPopup();
			WrapperEvents.getInstance().sendStringEvent("getWSPreferences", "", "No Network (UnknownHostException)");
			return false;
		}catch (Exception e) {
			if(!isInProgress()) Utils.cancelPopup();
			return false;
		}finally{
			if(!isInProgress()) Utils.cancelPopup();			
		}
		return true;
	}
	

    protected void addOsInfo(JSONObject obj) throws JSONException {
        // accumulate on a fresh JSONObject key behaves like put; a repeated key would turn the
        // value into an array.
        obj.accumulate("wrapper-os", "ANDROID");
        obj.accumulate("wrapper-os-version", getOsVersion());
    }

    protected void addScreenInfo(JSONObject obj) throws JSONException {
    	obj.accumulate("wrapper-screen-size",getScreenSizeName());
    	obj.accumulate("wrapper-screen-density",getScreenDensityBucket());
    }

    private Object getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    protected String getScreenSizeName() {
        // screenLayout packs several flags, and masking with SCREENLAYOUT_SIZE_MASK keeps only the
        // size bits; any other size value maps to "undefined".
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

}
