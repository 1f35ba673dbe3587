// Stand-in for the Newton SDK's entry point (sign-in and analytics): keeps the events it is given and
// logs them with android.util.Log under the tag "NewtonStandIn"; getSentEvents() lets a test read them.
// Not set up until getSharedInstanceWithConfig; no user is logged in until a login flow succeeds.
// PushManager.deliverPush() hands a push to the callback the app registered, as the SDK does when one is opened.
package com.mileren.newton;

import android.content.Context;
import android.util.Log;

import com.mileren.newton.interfaces.IPushCallback;
import com.mileren.newton.interfaces.IStateChange;
import com.mileren.newton.interfaces.IUserPayingCallBack;
import com.mileren.newton.oauth.flows.LoginBuilder;
import com.mileren.newton.push.PushObject;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Newton {
    public static final String TAG = "NewtonStandIn";

    /** One event as Newton received it: kind is "event", "timedStart" or "timedStop". */
    public static class SentEvent {
        public final String kind;
        public final String name;
        public final JSONObject properties;

        SentEvent(String kind, String name, JSONObject properties) {
            this.kind = kind;
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String toString() {
            return kind + " " + name + " " + properties;
        }
    }

    private static Newton instance;
    private static final List<SentEvent> sentEvents = Collections.synchronizedList(new ArrayList<SentEvent>());

    private final PushManager pushManager = new PushManager();
    private final PaymentManager paymentManager = new PaymentManager();
    private IStateChange stateChangeListener;
    private String userId;
    private String userToken;

    private Newton() {
    }

    /** Throws IllegalStateException until getSharedInstanceWithConfig has set Newton up. */
    public static synchronized Newton getSharedInstance() {
        if (instance == null) {
            throw new IllegalStateException("Newton is not initialised");
        }
        return instance;
    }

    public static synchronized Newton getSharedInstanceWithConfig(Context context, String configName, SimpleObject properties) {
        if (instance == null) {
            instance = new Newton();
            Log.i(TAG, "init config=" + configName + " properties=" + (properties == null ? "{}" : properties.toJSONObject()));
        }
        return instance;
    }

    /** The events received so far, in order (a copy). */
    public static List<SentEvent> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    /** For tests: forgets the set-up instance, its user and the received events. */
    public static synchronized void reset() {
        instance = null;
        sentEvents.clear();
    }

    public void sendEvent(String name, SimpleObject properties) {
        keep("event", name, properties);
    }

    public void timedEventStart(String name, SimpleObject properties) {
        keep("timedStart", name, properties);
    }

    public void timedEventStop(String name) {
        keep("timedStop", name, null);
    }

    private void keep(String kind, String name, SimpleObject properties) {
        JSONObject json = properties == null ? new JSONObject() : properties.toJSONObject();
        SentEvent event = new SentEvent(kind, name, json);
        sentEvents.add(event);
        Log.i(TAG, event.toString());
    }

    public synchronized boolean isUserLogged() {
        return userToken != null;
    }

    /** "N_..." for a Newton (MSISDN/PIN or MFP) login, "E_..." external, "C_..." custom; "" when nobody is logged in. */
    public synchronized String getUserToken() {
        return userToken == null ? "" : userToken;
    }

    /** The Snowplow user context of the logged-in user, null when nobody is logged in. */
    public synchronized HashMap<String, String> getSnowplowUser() {
        if (userToken == null) {
            return null;
        }
        HashMap<String, String> user = new HashMap<>();
        user.put("user_id", userToken);
        return user;
    }

    public void setOnUserStateChangeListener(IStateChange listener) {
        stateChangeListener = listener;
    }

    public void userLogout() {
        synchronized (this) {
            userId = null;
            userToken = null;
        }
        Log.i(TAG, "logout");
        if (stateChangeListener != null) {
            stateChangeListener.onLoginStateChange(null);
        }
    }

    public LoginBuilder getLoginBuilder() {
        return new LoginBuilder(this);
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public PaymentManager getPaymentManager() {
        return paymentManager;
    }

    /** Called by a login flow that succeeded. */
    public void loginSucceeded(String tokenPrefix, String id) {
        synchronized (this) {
            userId = id;
            userToken = tokenPrefix + id;
        }
        Log.i(TAG, "login " + tokenPrefix + id);
        if (stateChangeListener != null) {
            stateChangeListener.onLoginStateChange(null);
        }
    }

    public static class PushManager {
        private IPushCallback callback;

        public void registerDevice() {
            Log.i(TAG, "registerDevice");
        }

        public void setPushNotificationCallback(IPushCallback callback) {
            this.callback = callback;
        }

        /** A push is opened: the registered callback, if any, is given it. */
        public void deliverPush() {
            Log.i(TAG, "push " + (callback == null ? "(no callback)" : "to the callback"));
            if (callback != null) {
                callback.onSuccess(new PushObject());
            }
        }
    }

    public static class PaymentManager {
        /** Answers "not paying", on another thread as the SDK does. */
        public void isUserPayingForDefault(final IUserPayingCallBack callback) {
            Log.i(TAG, "isUserPayingForDefault -> not paying");
            Thread thread = new Thread(() -> callback.onSuccess(new NewtonPaymentObj(false, new NewtonPaymentObj.Payment(new Date()))),
                    "newton-payment");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
