/*
 * Refreshes the user's subscription status from the v3/getUserStatus endpoint and reports it as
 * events. When MainApplication.OVERRIDE_USER_STATUS is "true", the network is skipped and a 200
 * result and a random UUID are stored instead. Otherwise a JSON request is built from base,
 * request and context fields and sent with the stored MSISDN. Mobile connectivity is then checked
 * against that MSISDN, and a 200 body is parsed with ConfigParsor. The result is either a
 * subscription-new event or, on an HTTP or payload error, a stored error and a subscription-check
 * event.
 */
package com.mileren.wrapper.action.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.condition.HaveSubscriberPid;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class GetUserStatus extends WebServiceAbstract {

    @Override
    public boolean execute(Context context) throws Exception {
        try {
            if(MainApplication.OVERRIDE_USER_STATUS!=null &&
                    MainApplication.OVERRIDE_USER_STATUS.equalsIgnoreCase("true")) {
                preferences.putWsHttpResultCode(this, HttpStatus.SC_OK);
                // The override path also stores a random UUID under the MSISDN key and clears any
                // previous user message.
                preferences.put("buongiorno_wrap_proto_msisdn", UUID.randomUUID().toString());
                preferences.removeValue("user-msg");
            }
            else {
                if(!isProgressShown())
                    Utils.refreshTracking();

                JSONObject requestObject = new JSONObject();
                addBaseFields(requestObject);
                addRequestFields(requestObject);
                addContextFields(context, requestObject);

                // An empty string is sent when no MSISDN has been stored.
                String isoMSISDN = "";
                try {
                    isoMSISDN = preferences.getString("buongiorno_wrap_proto_msisdn");
                } catch (PreferenceNotFoundException pnfe) {
                }
                HttpResponse response = sendRequest(isoMSISDN, requestObject, context);

                // On a connected mobile network an MSISDN is expected; report an authentication failure otherwise
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean pidOK = true;
                    // A stored MSISDN is required only when some connected network is of
                    // TYPE_MOBILE. With Wi-Fi alone, needPIDVerification stays false and pidOK is
                    // true.
                    Network[] aNetwork = cm.getAllNetworks();
                    boolean needPIDVerification = false;
                    for (Network aNet : aNetwork) {
                        NetworkInfo aNetInfo = cm.getNetworkInfo(aNet);
                        if (aNetInfo.isConnected() && aNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                            needPIDVerification = true;
                    }
                    pidOK = !(needPIDVerification) || (preferences.getString("buongiorno_wrap_proto_msisdn", "").length() > 0);

                // This only sends a flow-issue event. Processing of the response continues after
                // it.
                if (pidOK == false) {
                    LinkedTreeMap<String, Object> eventInfos = new LinkedTreeMap<String, Object>();
                    eventInfos.put("FlowIssue", "error-authentication_failed");
                    WrapperEvents.getInstance().sendMapEvent("", eventInfos);
                }

                String errorCode = null;
                String userMsg = null;
                ConfigParsor configParsor = null;
                try {
                    // A non-200 status gives an error code such as "503:Service Unavailable". If
                    // reading the status line throws, errorCode stays null.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        errorCode = response.getStatusLine().getStatusCode() + "";
                        errorCode += ":" + response.getStatusLine().getReasonPhrase();
                    }
                } catch (Exception e) {
                }
                if (errorCode == null) {
                    InputStream in = response.getEntity().getContent();
                    String str = Utils.readStream(in);

                    Gson gson = new Gson();
                    configParsor = gson.fromJson(str, ConfigParsor.class);
                    configParsor.putDefaultPersistList(new ArrayList<String>(Arrays.asList(
                            User.KEY_USER_ID,
                            HaveSubscriberPid.KEY_SUBSCRIBER_PID,
                            HaveSubscriberPid.KEY_SUBSCRIBER_PID_ALT
                    )));
                    configParsor.parse(context);
                }
                // Success requires both a 200 status and no "code" key in the parsed payload.
                if (errorCode == null && !configParsor.containsKey("code")) {
                    String checkResult = "notsub";
                    try {
                        // Any status other than UNKNOWN counts as "sub". An exception while
                        // reading it keeps "notsub".
                        if (User.getStatus(context, preferences) != User.Status.UNKNOWN)
                            checkResult = "sub";
                    } catch (Exception e) {
                    }
                    WrapperEvents.getInstance().sendSubscriptionNew(context, false, checkResult);
                }
                else {
                    // For payload errors, string concatenation turns missing "status" or
                    // "user-msg" values into the text "null".
                    if (errorCode == null) {
                        errorCode = configParsor.get("status") + "";
                        userMsg = configParsor.get("user-msg") + "";
                    }
                    preferences.put("wsLastError", errorCode);
                    preferences.put("wsLastName", "GetUserStatus");
                    WrapperEvents.getInstance().sendSubscriptionCheck(context, preferences, errorCode, userMsg);
                }
                // The offline session counter is reset after every non-override request, whether
                // it succeeded or reported an error.
                preferences.put("nbPlayedOfflineSessions", 0);
            }
        } catch (Exception e) {
            return false;
        }
        finally {
            // In finally, so the popup is cancelled on success and on the exception path alike,
            // whenever no progress is shown.
            if(!isProgressShown())
                Utils.cancelPopup();
        }
        return true;
    }

    @Override
    String getEndpointPath() {
        return "v3/getUserStatus";
    }

}
