/*
 * Asks the web service which authentication methods are available for this project and the current
 * mobile network, and passes the JSON reply to AvailableAuthParsor. execute2 resets the shared GET
 * strategy and sets the project, MNC and MCC headers, then sends to getWsUrl and parses the reply.
 * Any failure yields false.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy;
import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.parsor.AvailableAuthParsor;
import com.google.gson.Gson;

public class GetAvailablesAuth extends AbstractWSAction 
{
	/**
	 * Injected by the subclass and reused across calls, so reset runs at the start of each
	 * request.
	 */
	HttpGetStrategy httpStrategy;

	@Override
	public boolean execute2(Context context) throws Exception 
	{
		boolean res = false;
		try
		{
			httpStrategy.reset();
			
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkoperator = manager.getNetworkOperator();
			String mcc = "";
			String mnc = "";
			// The operator string is MCC followed by MNC; for example, "310260" gives 310 and 260.
			// parseInt drops leading zeros, so "20801" gives an MNC of "1". With four or fewer
			// characters, both stay empty.
			if(networkoperator != null && networkoperator.length() > 3) {
				mcc = Integer.parseInt(networkoperator.substring(0, 3)) + "";
				mnc = Integer.parseInt(networkoperator.substring(3)) + "";
			}

			int projectID = FeatureFlags.getProjectId();

			httpStrategy.setHeader("X-WRAPPER-ID-PROJECT", projectID+"");
			httpStrategy.setHeader("X-MNC", mnc);
			httpStrategy.setHeader("X-MCC", mcc);
			// Called after all three setHeader calls; headers go out only once this step is done.
			httpStrategy.finishHeaders();
			
			String responseJson = httpStrategy.send(getWsUrl(),this).getResponseBody();
			// Parsing JSON
			Gson gson = new Gson();
			AvailableAuthParsor parsor = gson.fromJson(responseJson,AvailableAuthParsor.class);
			// A null or malformed reply throws here and is reported as false, not propagated.
			parsor.parse(context);
			res = true;
		}
		catch(Exception ex)
		{
			res = false;
		}
	
		return res;
	}

}
