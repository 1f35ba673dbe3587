/*
 * Asks the web service for binary-update configuration and applies it through ConfigParsor.
 * execute first removes any expired downloaded APK, then posts the base, request and context
 * parameters with the stored msisdn. It reports the status and body as a getCacheWebview event and
 * parses the body only on a 200 reply. Any exception or non-200 status returns false. In the
 * foreground, the popup is always dismissed at the end.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;

import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class GetBinaryUpdate extends WebServiceAbstract
{

    @Override
    public boolean execute(Context context) throws Exception
    {
        try
        {
            // Runs on every check, so old APKs are cleaned up even when the request later fails.
            DownloadGame.deleteExpiredApk(context);

            if (!isBackground()) {
                Utils.refreshTracking();
            }
            JSONObject jsonObject = new JSONObject();
            addBaseParams(jsonObject);
            addRequestParams(jsonObject);
            addContextParams(context, jsonObject);
            ArrayList<Header> headers = new ArrayList<Header>();

            String msisdn = "";
            try { msisdn = preferences.getString("buongiorno_wrap_proto_msisdn");
            } catch (PreferenceNotFoundException ignore) {};

            // The headers list is empty; msisdn stays empty when no msisdn is stored.
            HttpResponse response =  requestWithHeaders(msisdn, jsonObject, context, headers);

            InputStream inputStream = response.getEntity().getContent();
            // The body is read before the status check so that the event can carry it whatever the
            // outcome.
            String body = Utils.readStream(inputStream);

            WrapperEvents.getInstance().sendStringEvent("getCacheWebview", response.getStatusLine().getStatusCode()+"", body);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                Gson gson = new Gson();
                ConfigParsor config = gson.fromJson(body, ConfigParsor.class);
                // Applying the parsed config may store the download token and URL that
                // DownloadGame later reads.
                config.parse(context);
            }
            else
            {
                return false;
            }
            try {
                preferences.getString("code-error");
                preferences.getString("wrapper-download-token");
                preferences.getString("wrapper-download-url");
            } catch (PreferenceNotFoundException ignore) {
                ;
            };

        }
        catch (Exception e)
        {
            // Covers network errors, a missing entity, and a null or unparsable config.
            return false;
        }
        finally
        {
            if (!isBackground()) {
                Utils.cancelPopup();
            }
        }


        return true;
    }


    @Override
    String getEndpoint() {
        return "getBinaryUpdate";
    }

}
