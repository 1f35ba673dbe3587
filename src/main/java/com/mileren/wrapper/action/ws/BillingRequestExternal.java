/*
 * Fetches billing data with two GETs. The first GET goes to WSURL and returns JSON with a redirect
 * URL. The second GET fetches that URL, and BillingRequestParsor parses its reply into results
 * with the given context. The action returns true only when a redirect URL was present; any
 * exception before that gives false.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.action.ws.httpStrategy.HttpGetStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.parsor.dto.BillingRequestParsor;
import com.google.gson.Gson;

public class BillingRequestExternal
    extends AbstractWSAction
{

    HttpGetStrategy getStrategy;

    public BillingRequestExternal()
    {
    }

    @Override
    public boolean execute2(Context context)
        throws Exception
    {
        try
        {
            HttpWrapResponse res = getStrategy.execute(getWsUrl(), this);

            if (res == null)
            {
                return false;
            }

            String output = res.getBody();
            Gson gson = new Gson();
            BillingRequestParsor parsor = gson.fromJson(output, BillingRequestParsor.class);
            if (parsor.getRedirectUrl() != null)
            {
                // Errors while parsing the second reply are swallowed in parseResponse, so true is
                // still returned.
                String strBillingRequest = this.getStrategy.execute(parsor.getRedirectUrl(), this).getBody(); 
                parseResponse(strBillingRequest, context);
                return true;
            }
        } catch (Exception ex)
        {
            return false;
        }
        return false;
    }

    /**
     * Results must be set before parse so the parsed values reach the caller's map.
     */
    public void parseResponse(String input, Context context) {
        Gson gson = new Gson();
        BillingRequestParsor google = gson.fromJson(input, BillingRequestParsor.class);
        try {
            google.setResults(this.results);
            google.parse(context);

        } catch (Exception e){

        }
    }

}
