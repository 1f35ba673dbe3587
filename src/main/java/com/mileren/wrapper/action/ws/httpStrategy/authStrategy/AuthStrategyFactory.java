/*
 * create maps a strategy name to an object, and every object runs the same authenticate steps.
 * Those steps are: take the base URL from the action, reset the strategy's own POST, add the
 * project header and param, let the subclass's prepare add its own fields or decline, then post to
 * the URL plus the path. The answer decides what is stored, under the action's response-code key
 * and "authenticationToken". Each strategy creates its HttpPostStrategy_ once in its constructor
 * and resets it at the start of every call, so a strategy can be reused.
 */
package com.mileren.wrapper.action.ws.httpStrategy.authStrategy;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mileren.wrapper.FeatureFlags;
import com.mileren.wrapper.action.ws.AbstractWSAction;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy;
import com.mileren.wrapper.action.ws.httpStrategy.HttpPostStrategy_;
import com.mileren.wrapper.action.ws.httpStrategy.HttpWrapResponse;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;
import com.mileren.wrapper.util.Utils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Builds the implicit authentication strategies named in the "availableAuth_implicit" list that
 * GetAvailablesAuth stores. Each strategy asks the operator's portal for a token without any
 * input from the user and stores it as "authenticationToken". The url of a strategy is the
 * calling action's WSURL followed by "/" and the strategy's path.
 */
public class AuthStrategyFactory {

    /**
     * Exceptions thrown while parsing the answer propagate out of authenticate rather than being
     * turned into false.
     */
    public interface AuthStrategy {
        /**
         * True when a token was received and stored.
         */
        boolean authenticate(Context context) throws Exception;
    }

    public static final String HEADER_ENRICHMENT = "HeaderEnrichment";
    public static final String MSISDN = "Msisdn";

    /**
     * An unknown name throws ClassNotFoundException, so the caller goes on to the next name.
     */
    public static AuthStrategy create(Context context, String name, AbstractWSAction action) throws ClassNotFoundException {
        // Names are compared exactly, so "msisdn" in lower case or a null name reaches the throw.
        if (HEADER_ENRICHMENT.equals(name)) {
            return new HeaderEnrichmentStrategy(context, action);
        } else if (MSISDN.equals(name)) {
            return new MsisdnStrategy(context, action);
        }
        throw new ClassNotFoundException("No authentication strategy named " + name);
    }

    private abstract static class TokenStrategy implements AuthStrategy {
        /**
         * The action supplies both the base URL and the preference key under which the result code
         * is stored.
         */
        final AbstractWSAction action;
        final HttpPostStrategy post;

        TokenStrategy(Context context, AbstractWSAction action) {
            this.action = action;
            this.post = HttpPostStrategy_.create(context, null);
        }

        abstract String getPath();

        /**
         * Fills the request; false when this device can't use the strategy (nothing is sent).
         */
        abstract boolean prepare(Context context, PreferenceStore preferences) throws Exception;

        @Override
        public boolean authenticate(Context context) throws Exception {
            PreferenceStore preferences = Preferences_.getInstance_(context);
            String wsUrl = action.getWsUrl();
            // Without a WSURL, authenticate returns false before anything is sent or stored.
            if (wsUrl == null) {
                return false;
            }
            // reset clears the previous attempt's fields. The project header and param are added
            // before prepare, so every request that is sent carries them.
            post.reset();
            post.addHeader("X-WRAPPER-ID-PROJECT", "" + FeatureFlags.getProjectId());
            post.addParam("wrapper-id-project", "" + FeatureFlags.getProjectId());
            // When prepare declines, nothing is sent and no result code is stored.
            if (!prepare(context, preferences)) {
                return false;
            }
            // For example, a WSURL ending in "/auth" plus the path "he" becomes "/auth/he".
            if (!wsUrl.endsWith("/")) {
                wsUrl += "/";
            }
            HttpWrapResponse res = post.send(wsUrl + getPath(), action);
            if (res == null) {
                // A null from send (no connection, timeout or bad url) is stored as the code 2,
                // which is distinct from every HTTP status.
                preferences.put(action.getResponseCodeKey(), 2);
                return false;
            }
            int code = res.getStatusCode();
            // A 401 also removes the stored token; the code 401 is then stored and false is
            // returned.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                preferences.removeValue("authenticationToken");
            }
            // A 200 with an empty but non-null body reaches new JSONObject, which throws
            // JSONException out of authenticate.
            if (code != HttpURLConnection.HTTP_OK || res.getBody() == null) {
                preferences.put(action.getResponseCodeKey(), code);
                return false;
            }
            JSONObject json = new JSONObject(res.getBody());
            String token = json.optString("authenticationToken", "");
            // A 200 without a token returns false and leaves both the previous token and the
            // previous result code as they were.
            if (token.length() == 0) {
                return false;
            }
            preferences.put("authenticationToken", token);
            preferences.put(action.getResponseCodeKey(), HttpURLConnection.HTTP_OK);
            return true;
        }
    }

    /**
     * The operator's network adds the line's identity to requests made over mobile data; the
     * request carries the network's MCC and MNC, and is only sent on a mobile network.
     */
    static class HeaderEnrichmentStrategy extends TokenStrategy {
        HeaderEnrichmentStrategy(Context context, AbstractWSAction action) {
            super(context, action);
        }

        @Override
        String getPath() {
            return "he";
        }

        @Override
        boolean prepare(Context context, PreferenceStore preferences) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkOperator returns the MCC followed by the MNC. A null manager, or a value
            // shorter than five characters (for example when there is no network), makes prepare
            // decline.
            String operator = manager == null ? null : manager.getNetworkOperator();
            if (operator == null || operator.length() < 5) {
                return false;
            }
            // For example, "12345" gives an MCC of "123" and an MNC of "45". substring(3) keeps a
            // three-digit MNC whole.
            post.addHeader("X-MCC", operator.substring(0, 3));
            post.addHeader("X-MNC", operator.substring(3));
            post.addParam("device-id", Utils.getHashedAndroidId());
            return true;
        }
    }

    /**
     * Uses the MSISDN the user status stored (buongiorno_wrap_proto_msisdn); sends nothing when none is stored.
     */
    static class MsisdnStrategy extends TokenStrategy {
        MsisdnStrategy(Context context, AbstractWSAction action) {
            super(context, action);
        }

        @Override
        String getPath() {
            return "msisdn";
        }

        @Override
        boolean prepare(Context context, PreferenceStore preferences) {
            String msisdn = preferences.getString("buongiorno_wrap_proto_msisdn", "");
            // Both the empty default and the null check treat a missing MSISDN as absent.
            if (msisdn == null || msisdn.length() == 0) {
                return false;
            }
            post.addParam("msisdn", msisdn);
            return true;
        }
    }
}
