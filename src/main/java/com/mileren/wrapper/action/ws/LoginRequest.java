/*
 * Runs a login flow in a WebView and blocks the calling thread until the flow is signalled as
 * finished through the shared sessionState map. A cancelled flow is recorded as response code 1.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.WebView_;
import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.parsor.dto.LoginRequestParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import helpers.ActionTrace;

import java.util.HashMap;

public class LoginRequest extends AbstractWSAction {
	
	
	public static final CharSequence landingPagePath="/landingPage";
	public static final CharSequence loginPagePath="/loginPage";	

	/**
	 * Static, so every instance shares it; it is both the state handed to WrapperActivity and the
	 * monitor the caller waits on.
	 */
	public static HashMap sessionState=new HashMap();

	
	
    PreferenceStore preferenceStore;
   
    
	
    /**
     * Parsing failures are swallowed, and the result is applied to the current WrapperActivity
     * instance rather than to a passed Context.
     */
    public static void parseLoginResponse(String strResponse){
    			Gson gson= new Gson();
    			try{
    				gson.fromJson(strResponse, LoginRequestParsor.class).parse(
		   		   	WrapperActivity.getInstance());
	
    			} catch (Exception ex) {
    			
    			}
    		
    	
    }
    
	@Override
	public boolean execute2(Context context) throws Exception {
		try {

			new ActionTrace("loginRequest");

			WebView_ webView = WebView_.getInstance_(context);

			LinkedTreeMap args=new LinkedTreeMap();
			args.put("url",getRequiredParam("WSURL"));
			webView.setName("LoginRequest");
			webView.setData(args);

			sessionState.put("isCanceld",false);


			// wait needs this monitor held and releases it while waiting, so whatever ends the
			// flow must update the map and notify on sessionState. The pending result is published
			// before the WebView starts, so it is in place when the flow finishes.
			synchronized (sessionState) {
                sessionState.put("isCanceld", false);
                sessionState.put("inProgress", false);
                WrapperActivity.setPendingResult(sessionState);
				webView.execute2(context);
				sessionState.wait();
				WrapperActivity.setPendingResult(null);
				if((Boolean)sessionState.get("isCanceld")){
					preferenceStore.put("loginRequest_responseCode", 1);
				}
			}


		} catch (Exception ignored) {
			return false;
		}

		return true;

	}
 
}
