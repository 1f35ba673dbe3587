/*
 * Sends a purchase request built from default, session and user fields, the stored game price when
 * present, and the stored msisdn. It then parses the reply with ConfigParsor and reports success
 * only for HTTP 200.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class Purchase extends WebServiceAbstract {

	
	@Override
	String getActionName() {
		return "purchase";
	}

    @Override
    public boolean execute(Context context) throws Exception {
    	setInProgress(true);
    	if(!isInProgress()) Utils.refreshTracking();

        try {
            
            JSONObject json=new JSONObject();

        	addDefaultFields(json);
            addSessionFields(json);
            addUserFields(context,json);

            // The price is optional: when no value is stored, the field is left out of the body.
            try {
				double price=preferences.getDouble("wrapper-game-price");
                json.accumulate("wrapper-game-price",price);
			} catch (PreferenceNotFoundException e1) {
			}

            
            String msisdn="";
			try {
				msisdn= preferences.getString("buongiorno_wrap_proto_msisdn");
			} catch (PreferenceNotFoundException e) {
			}
            
            addMsisdn(json, msisdn);
            
            HttpResponse response = sendRequest(msisdn, json, context);

            InputStream is=response.getEntity().getContent();
            String strResponse = Utils.readStream(is);
            
    		Gson gson= new Gson();
    		
    		// Parsing runs before the status check, so an error body is still applied to
    		// configuration before false is returned.
    		gson.fromJson(strResponse, ConfigParsor.class).parse(context);
    		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) return false;

    		
        } catch (Exception ignored) {
            // Any failure, including a missing response or an unreadable body, returns false
            // rather than propagating.
            return false;
        }finally{
        	if(!isInProgress()) Utils.cancelPopup();
        }
        return true;
    }
}
