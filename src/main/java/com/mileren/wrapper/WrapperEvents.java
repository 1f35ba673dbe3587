/*
 * Collects device, session, game, billing, subscription, push and webview facts into EventPayload
 * and SimpleObject objects and reports them as named events through Newton, with some also tracked
 * through SnowPlowManager. Event methods usually check the disabled flags, build a payload and
 * pass it through sendEvent or sendEventWithMap to sendNewtonEvent, which queues the event in the
 * static pendingEvents map when Newton.getSharedInstance throws. initialize sets Newton up with
 * device properties, replays that queue, then starts a default login and the start-up events.
 * login, checkUserPaying and heartbeatLoop first wait on the initializing flag. Login and
 * paying-check results reach a caller through a HashMap used as a monitor, which notifyWaiter
 * wakes.
 */
package com.mileren.wrapper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StatFs;
import android.provider.Settings;

import adid.AdvertisingIdFetcher;
import adid.AdvertisingInfo;
import com.mileren.newton.Newton;
import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonPaymentObj;
import com.mileren.newton.SimpleObject;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.interfaces.IPushCallback;
import com.mileren.newton.interfaces.IStateChange;
import com.mileren.newton.interfaces.IUserPayingCallBack;
import com.mileren.newton.oauth.flows.BaseLoginFlow;
import com.mileren.newton.oauth.flows.LoginBuilder;
import com.mileren.newton.push.PushObject;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.NewtonConfigTools;
import com.mileren.wrapper.util.Utils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import helpers.Base64Encoder;
import properties.StoredProperties;
import trackingevents.ExceptionEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances normally come from getInstance. pendingEvents, tokenLogin and newSubscription are
 * static and so shared by every instance, while the other flags belong to one instance.
 */
public class WrapperEvents {

    public String checkResult = "checkfailed";
    /**
     * Holds events that could not reach Newton yet, keyed by event name and kept in insertion
     * order. A second event with the same name replaces the first but keeps its place. initialize
     * swaps in a fresh map and replays the old one.
     */
    private static HashMap<String,SimpleObject> pendingEvents = new LinkedHashMap<String, SimpleObject>();
    /**
     * Gate flags, all cleared by resetFlags. disabled blocks every gated method, while the other
     * three block the wrapper-event group, the login and paying-check group, and the push group,
     * which also covers AppCenter, game and wrapper start and end, and the heartbeat.
     */
    private boolean disabled;
    private boolean disabledForWrapper;
    private boolean disabledForLogin;
    private boolean disabledForPush;
    /**
     * Static. login sets it before loginUser reads it to pick the token flow, and autoPin also
     * sets it.
     */
    private static boolean tokenLogin = false;
    /**
     * Set by login for the newtonId login type, so that loginUser picks the external-ID flow
     * instead of the custom-ID one.
     */
    private boolean externalIdLogin = false;
    private static WrapperEvents instance = null;
    /**
     * Set by initialize on a new install, so that sendSharedPreference reports once.
     */
    private boolean sharePending = false;
    /**
     * Starts true so that registerPush calls registerDevice once. It is cleared only after
     * registerDevice returns without throwing.
     */
    private boolean pushPending = true;
    private String pendingToken = null;

    private Object lock = new Object();
    /**
     * Last authentication value sent by sendAuthCheck, used to drop repeats.
     */
    private String lastAuth = null;

    /**
     * True from construction until initialize finishes or fails; waitForInit polls it.
     */
    private AtomicBoolean initializing;

    /**
     * Free megabytes of the volume last checked by addRomSize, used to skip a volume that reports
     * the same figure.
     */
    private long lastRomFree;

    /**
     * True while a heartbeatLoop runs. Start and end events clear it, which ends the loop within
     * one 200 ms tick.
     */
    private AtomicBoolean heartbeatActive;


    /**
     * Static. Once sendSubscriptionNew sees newsub, later sub types are reported as newsub until
     * initialize resets it.
     */
    private static boolean newSubscription = false;

    /**
     * Starts with all gates open and no heartbeat running. initializing is true, so login, paying
     * checks and heartbeats wait for initialize.
     */
    public WrapperEvents() {
        resetFlags();
        initializing = new AtomicBoolean();
        initializing.set(true);
        heartbeatActive = new AtomicBoolean();
        heartbeatActive.set(false);
    }

    /***
     * versions des applications Orange installées
     *
     * @param cx context
     * @param simpleObject payload
     */
    private void addInstalledAppVersions(Context cx, SimpleObject simpleObject) {

        // A value stays None when its package is not installed, because getPackageInfo then throws
        // and the catch keeps the default.
        String vApp = "None";
        String vGame = "None";
        PackageManager pm = cx.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.orange.appshop", PackageManager.GET_META_DATA);
            vGame = info.versionName;
        } catch (Exception e) { }
        try {
            PackageInfo info = pm.getPackageInfo("com.orange.update", PackageManager.GET_META_DATA);
            vApp = info.versionName;
        } catch (Exception e) { }

        // initialize runs this after addInstallInfo, so these plain versionName values replace the
        // name-and-code values written there under the same two keys.
        simpleObject.setString("AppsOrangeInstalledVersion", vApp);
        simpleObject.setString("OrangeGameInstalledVersion", vGame);
    }


    /***
     * date d'installation du wrapper et versions des applications Orange
     *
     * @param cx context
     * @param simpleObject payload
     */
    private void addInstallInfo(Context cx, SimpleObject simpleObject) {
        // Any failure reading this app's own package info drops all three fields, because the
        // outer catch wraps them.
        try {
            long install = cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0).firstInstallTime;
            Calendar aCal = Calendar.getInstance();
            aCal.setTimeInMillis(install);
            Date aDate = aCal.getTime();
            // Formats in the device's default time zone as day/month/year followed by hour,
            // minute, second and milliseconds.
            String result = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(aDate);
            simpleObject.set("WrapperInstallation",result);
            try {
                PackageInfo appsOrange = cx.getPackageManager().getPackageInfo("com.orange.update", PackageManager.GET_META_DATA);
                // Written as versionName followed by versionCode in parentheses. A missing package
                // only skips its own key.
                simpleObject.set("AppsOrangeInstalledVersion", appsOrange.versionName + " (" + appsOrange.versionCode + ")");
            } catch (PackageManager.NameNotFoundException e) { }
            try {
                PackageInfo game = cx.getPackageManager().getPackageInfo("com.orange.appshop", PackageManager.GET_META_DATA);
                simpleObject.set("OrangeGameInstalledVersion", game.versionName + " (" + game.versionCode + ")");
            } catch (PackageManager.NameNotFoundException e) { }

        } catch (Exception e) { }
    }


    /***
     * taille de la ROM
     * @param cx context
     * @param simpleObject payload
     */
    private void addRomSize(Context cx, SimpleObject simpleObject, int index, File externalFile) {

        // Sizes are divided by 1048576 to give whole megabytes, truncated; 3221225472 available
        // bytes give 3072.
        StatFs stat = new StatFs(externalFile.getPath());
        long free = stat.getAvailableBytes() / 1048576L;
        if (free == lastRomFree) {
            // ignore file systems with duplicate and not changing free values
            return;
        }
        // Free space is compared only with the volume checked just before, not with all earlier
        // ones.
        lastRomFree = free;

        long megTotal = stat.getTotalBytes() / 1048576L;

        // Index 0 writes RomSizeInternalTotal, and index 2 writes RomSizeExternalTotal2. Each
        // external volume therefore keeps its position from getExternalFilesDirs, even when
        // earlier entries were null or skipped.
        simpleObject.setInt(index == 0 ? "RomSizeInternalTotal" : "RomSizeExternalTotal" + index, Integer.parseInt(""+megTotal));
        simpleObject.setInt(index == 0 ? "RomSizeInternalFree" : "RomSizeExternalFree" + index, Integer.parseInt(""+free));
    }


    /***
     * taille de RAM et de ROM
     * @param cx context
     * @param simpleObject payload
     */
    private void addRamSize(Context cx, SimpleObject simpleObject) {
        // getMemoryInfo fills MemoryInfo. A totalMem of 4294967296 bytes reports RamSizeTotal as
        // 4096.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) cx.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long megTotal = mi.totalMem / 1048576L;
        simpleObject.setInt("RamSizeTotal",Integer.parseInt("" + megTotal));
        long megFree = mi.availMem / 1048576L;
        simpleObject.setInt("RamSizeFree",Integer.parseInt("" + megFree));


        // ROM figures are gathered here too: internal storage first as index 0, then each external
        // files dir numbered from 1.
        File internalFile = cx.getFilesDir();
        File externalFiles[] = cx.getExternalFilesDirs(null);
        // Reset to 0 so the internal volume has no earlier volume to match. Only a volume with 0
        // free megabytes would be skipped.
        lastRomFree = 0;
        addRomSize(cx,simpleObject,0,internalFile);
        int index=0;
        for(File externalFile : externalFiles) {
            // index advances for null entries too, which keeps the key numbers aligned with the
            // array positions.
            index++;
            // An unmounted volume's entry is null.
            if (externalFile != null) {
                addRomSize(cx,simpleObject,index,externalFile);
            }
        }
    }


    /***
     * identifiants GAID, AID
     * @param cx context
     * @param simpleObject payload
     */
    private void addIdentifiers(Context cx, SimpleObject simpleObject, PreferenceStore preferences) {
        try {
            // Any exception from the fetch or its get call leaves GAID out without stopping the
            // later identifiers.
            AdvertisingInfo advertisingInfo = (AdvertisingInfo) AdvertisingIdFetcher.fetch(cx).get();
            simpleObject.set("GAID",advertisingInfo.getId());
        } catch (Exception e) {}

        try {
            // ANDROID_ID is read from Settings.Secure and stored as AID.
            String aaid = Settings.Secure.getString(cx.getContentResolver(), Settings.Secure.ANDROID_ID);
            simpleObject.set("AID",aaid);
        } catch (Exception e) {}

        StoredProperties.addTo(simpleObject,preferences);
    }


    /***
     * compteur de lancements
     * @param cx context
     * @param simpleObject payload
     */
    private void addLaunchCount(Context cx, SimpleObject simpleObject, PreferenceStore preferences, boolean increase) {
        // A new install increments the stored counter and reports the new value; otherwise the
        // stored count is reported unchanged. A stored 4 becomes 5 only when increase is true.
        int launchCount = (increase ? preferences.incWrapperLaunch() : preferences.getWrapperLaunch());
        simpleObject.setInt("wrapperLaunch",launchCount);
    }


    /**
     * Lazily builds the shared instance with WrapperEventsFactory from MainApplication.context. It
     * is synchronized so that concurrent first calls create one instance.
     */
    public static synchronized WrapperEvents getInstance() {
        if (instance == null) {
            Context cx = MainApplication.context;
            instance = WrapperEventsFactory.create(cx);
        }
        return instance;
    }

    /**
     * Clears all four gate flags; called from the constructor.
     */
    private void resetFlags() {
        disabled = false;
        disabledForWrapper = false;
        disabledForLogin = false;
        disabledForPush = false;
    }

    /**
     * initialize calls this only for a new install. The order is the install event, then
     * WrapperLoad, then AppCenter, and a throw from one skips those after it.
     */
    private void sendStartEvents(Context context,PreferenceStore preferences) {
        // run once on app start
        if (disabled) {
            return;
        }

        try {
            sendInstallEvent(context);
            sendWrapperLoad(context);
            sendAppCenter(context);
        } catch (Exception e) {
        }
    }

    /**
     * Sends WrapperInstall straight to Newton, bypassing sendNewtonEvent, so the event is dropped
     * rather than queued when Newton is not ready.
     */
    private void sendInstallEvent(Context context) {
        if (disabled || disabledForWrapper) {
            return;
        }

        try {
            Newton instance = Newton.getSharedInstance();
            // isFirstRun is evaluated only after the null check passes, so the first-run flag is
            // used up only when the event can be sent.
            if ((instance != null) && (isFirstRun(context) == true)) {
                EventPayload payload = new EventPayload();
                payload.setPackageInfo(context, context.getPackageName());
                instance.sendEvent("WrapperInstall", SimpleObject.fromJSONObject(payload.toJson()));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only on the first call after the NEWTON_STATS preferences are created or
     * cleared. commit writes the false flag synchronously before returning.
     */
    private boolean isFirstRun(Context context) {
        boolean firstRun = false;
        SharedPreferences prefs = context.getSharedPreferences("NEWTON_STATS", Context.MODE_PRIVATE);
        if (prefs.getBoolean("first_run", true)) {
            prefs.edit().putBoolean("first_run", false).commit();
            firstRun = true;
        }
        return firstRun;
    }

    /**
     * Called from initialize for new installs and after each successful login. pushPending limits
     * registerDevice to the first call that gets through.
     */
    private void registerPush(Context context) {
        WrapperLog.log("registerNotif");

        if (disabled || disabledForPush) {
            return;
        }

        try {
            Newton instance = Newton.getSharedInstance();
            if (instance != null) {
                if (pushPending) {
                    instance.getPushManager().registerDevice();
                    pushPending = false;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Newton must already exist; initialize calls this right after getSharedInstanceWithConfig.
     * Each successful push callback brings MainActivity_ to the front in a new task that is kept
     * out of recents.
     */
    private void setPushCallback(final Context context,
                                 Newton instance) throws Exception {
        if (disabled || disabledForPush) {
            return;
        }

        instance.getPushManager().setPushNotificationCallback(
                new IPushCallback() {
                    @Override
                    public void onSuccess(PushObject pushObject) {
                        Intent intent = new Intent();
                        intent.setClass(context, MainActivity_.class);
                        intent.setAction(MainActivity_.class.getName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        StartActivity.startActivity(context, intent);
                    }
                });
    }

    /**
     * For example, CloseButton and BACKKEY give Stop, while menu or null give Pause.
     */
    private String screenState(String screen) {
        // crash, close, back key and end game screens map to Stop, all others to Pause
        String result = "Pause";
        if ((screen != null) && (
                (screen.equalsIgnoreCase("crash")) ||
                        (screen.toLowerCase().contains("close")) ||
                        (screen.equalsIgnoreCase("backkey")) ||
                        (screen.equalsIgnoreCase("endgame"))
        )) {
            result = "Stop";
        }
        return result;
    }

    /**
     * Polls every 100 ms for at most 100 rounds, so callers wait at most about 10 s even if
     * initialize never clears the flag. The method is synchronized on this object, so concurrent
     * callers wait one after another.
     */
    private synchronized void waitForInit() {
        // wait for startup events to be processed before events are sent
        int count = 0;
        while ((initializing.get() == true) && (count < 100)) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {}
            count++;
        }

    }

    /**
     * WrapperLoad carries session and device info. Like other sendEvent users, it is queued if
     * Newton is not ready.
     */
    private void sendWrapperLoad(Context context) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.addSessionInfo(context);
        payload.addDeviceInfo(context);
        sendEvent("WrapperLoad",payload);
        return;
    }

    /**
     * Unlike WrapperLoad, AppCenter is also blocked by disabledForPush.
     */
    public void sendAppCenter(Context context) {
        if (disabled || disabledForWrapper || disabledForPush) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.addAppCenterInfo(context);
        sendEvent("AppCenter",payload);
        return;
    }

    public void sendAuthCheck(Context context,PreferenceStore preferences, String auth) {
        if (disabled || disabledForWrapper) {
            return;
        }

        // do not send repeated information
        if (lastAuth != null) {
            if (lastAuth.equalsIgnoreCase(auth) == true) {
                return;
            }
        }

        // The comparison ignores case, so ok after OK is dropped. A null auth is always sent,
        // because a null lastAuth skips the check and equalsIgnoreCase(null) returns false.
        lastAuth = auth;

        EventPayload payload = new EventPayload();
        payload.setAuthentication(auth);
        sendEvent("AuthenticationCheck",payload);
        return;
    }

    public void sendBillingAction(String screen, int price, String action, String status,String source) {
        // The action is tracked through SnowPlowManager before the flag check, so it goes out even
        // when Newton events are disabled.
        sendActionEvent(screen,price,action,status,source);
        if (disabled || disabledForWrapper) {
            return;
        }

        // A null action, status or source is left out of the payload.
        EventPayload payload = new EventPayload();
        payload.setScreen(screen);
        payload.setPrice(price);
        if (action != null) {
            payload.setAction(action);
        }
        if (status != null) {
            payload.setStatus(status);
        }
        if (source != null) {
            payload.setSource(source);
        }
        sendEvent("BillingAction",payload);
        return;
    }

    /**
     * A caller may wait on map. It is woken here when login is skipped or fails to start;
     * otherwise loginUser's callbacks wake it. Initialization is awaited first.
     */
    public void login(final Context context, final PreferenceStore preferences, EventPayload payload, final HashMap map, boolean forceLogin, boolean autoPin) {
        if (disabled || disabledForLogin) {
            notifyWaiter(map);
            return;
        }


        waitForInit();

        boolean loginNotStarted = true;
        try {
            Newton newton;
            newton = Newton.getSharedInstance();
            if (newton != null) {

                boolean loginNeeded;
                if ((forceLogin == true) || (newton.isUserLogged() == false)) {
                    loginNeeded = true;
                } else {
                    // logged in: log in again only when stored credentials exist for the token kind
                    String token = newton.getUserToken();
                    // A null token throws here. The outer catch then leaves loginNotStarted true,
                    // so the waiter is woken without a login.
                    if (token.startsWith("N_")) {
                        loginNeeded = false;
                    } else if (token.startsWith("E_")) {
                        loginNeeded = preferences.containsKey("newtonToken");
                    } else {
                        loginNeeded = preferences.containsKey("newtonToken") || preferences.containsKey("newtonId");
                    }
                }

                // Even with loginNeeded false, forceLogin or autoPin starts a login. For example,
                // a logged-in N_ token with both false starts nothing, and the waiter is notified
                // at the end.
                if ((forceLogin == true) || (autoPin == true) || (loginNeeded == true)) {
                    String msisdn = "";
                    try {
                        // msisdn stays empty when the key is missing; only the cryptedMsisdn type
                        // uses it.
                        msisdn = preferences.getString("buongiorno_wrap_proto_msisdn");
                    } catch (PreferenceNotFoundException e) {}

                    // Both flags are reset before a type is chosen, so loginUser sees only the
                    // choice made here. tokenLogin is static and shared across instances.
                    externalIdLogin = false;
                    tokenLogin = false;

                    // The default androidIdHash, like any unrecognised type, reaches the last
                    // branch, which logs in with the hashed Android ID as custom ID.
                    String loginType = preferences.getString("newtonLoginType", "androidIdHash");

                    if (loginType.equals("cryptedMsisdn") == true) {
                        // With an empty or missing msisdn no login is started, and loginNotStarted
                        // stays true so the waiter is still notified.
                        if ((msisdn != null) && (msisdn.length() > 0)) {
                            loginNotStarted = loginUser(context, payload, null, msisdn, map, autoPin);
                        }
                    }
                    else if (loginType.equals("newtonToken") == true) {
                        // get token from preferences
                        String userId = Utils.getHashedAndroidId();
                        try {
                            // A stored newtonId replaces the hashed Android ID.
                            userId = preferences.getString("newtonId");
                        } catch (Exception e) {}
                        // A missing token throws out to the outer catch. That leaves loginNotStarted
                        // true, so the waiter is notified.
                        String token = preferences.getString("newtonToken");
                        tokenLogin = true;
                        loginNotStarted = loginUser(context, payload, token, userId,map,autoPin);
                    }
                    else if (loginType.equals("newtonId") == true) {
                        // A missing newtonId throws to the outer catch, leaving loginNotStarted
                        // true.
                        String userIdentifier = preferences.getString("newtonId");
                        externalIdLogin = true;
                        loginNotStarted = loginUser(context, payload, null,userIdentifier,map,autoPin);
                    } else {
                        loginNotStarted = loginUser(context, payload, null, Utils.getHashedAndroidId(),map,autoPin);
                    }
                }
            }
        } catch (Exception e) {}

        if (loginNotStarted == true) {
            notifyWaiter(map);
        }
        return;
    }

    /**
     * The duration uses GamePlayStartTime stored by sendGameHeartbeatStart; a start of 1000 and a
     * now of 61000 give 60000 ms. A read failure or a stored 0 leaves out both date and duration,
     * and a clock earlier than the start leaves out the duration.
     */
    public void sendGameSession(Context context,PreferenceStore preferences) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        try {
            long start = preferences.getLong("GamePlayStartTime");
            if (start != 0) {
                payload.setStartDate(new Date(start));
                long now = new Date().getTime();
                if (now > start) {
                    payload.setDuration(now - start);
                }
            }
        } catch (Exception ex) {}
        payload.addSessionInfo(context);
        payload.addDeviceInfo(context);
        sendEvent("GameSession",payload);
        // Ends the GamePlayHeartbeat timed event opened by sendGameHeartbeatStart.
        sendTimedStop("GamePlayHeartbeat");
        return;
    }

    public void sendGameStart(Context context,PreferenceStore preferences) {
        // heartbeat must not be active in any other event
        if (disabled || disabledForWrapper || disabledForPush) {
            return;
        }

        // Stops any running wrapper heartbeatLoop before the game's own timed heartbeat starts.
        heartbeatActive.set(false);
        try {
            EventPayload payload = new EventPayload();
            SimpleObject simpleObject = SimpleObject.fromJSONObject(payload.toJson());
            sendNewtonEvent("GameStart",NewtonType.CLASSIC,simpleObject);
            // Records the start time and opens the GamePlayHeartbeat timed event that
            // sendGameSession later stops.
            sendGameHeartbeatStart(context,preferences);
        } catch (Exception e) {}
        return;
    }

    public void sendGameEnd(Context context,PreferenceStore preferences, String lastScreen) {
        // Measured from MainApplication.gameScreenSessionStart before the flag check.
        long elapsed = System.currentTimeMillis() - MainApplication.gameScreenSessionStart;
        if (disabled || disabledForWrapper || disabledForPush) {
            return;
        }

        try {
            // The event becomes GameStop or GamePause, depending on screenState.
            String screenState = screenState(lastScreen);
            EventPayload payload = new EventPayload();
            payload.setLastScreen(lastScreen == null ? "OtherApp (unknown)" : lastScreen);
            SimpleObject simpleObject = SimpleObject.fromJSONObject(payload.toJson());
            // A createTime above 0 means the splash duration has not been reported yet. It is set
            // to -1 below, so only the first end event after a create reports it.
            if (WrapperActivity.createTime > 0) {
                try {
                    simpleObject.set("SplashScreenDuration", Integer.parseInt("" + (System.currentTimeMillis() - WrapperActivity.createTime)));
                } catch (Exception e) {}
            }
            try {
                // A duration too large for int makes parseInt throw, and only this field is left
                // out.
                simpleObject.set("GameDuration", Integer.parseInt("" + elapsed));
            } catch (Exception e) {
            }
            try {
                WrapperActivity.createTime = -1;
                sendNewtonEvent("Game" + screenState, NewtonType.CLASSIC, simpleObject);
                // GameSession follows, which also stops the GamePlayHeartbeat timed event.
                sendGameSession(context,preferences);
            } catch (Exception e) {
            }
        } catch (Exception e) {}
        return;
    }

    /**
     * Only a logged-in user with an N_ token is checked, and on success the listener stores the
     * NewtonPaymentObj under RESULT. Otherwise the waiter is woken without RESULT, either at once
     * or from onFailure.
     */
    public void checkUserPaying(Context context, final HashMap map) {
        if (disabled || disabledForLogin) {
            notifyWaiter(map);
            return;
        }

        waitForInit();

        boolean checkError = true;
        try {
            // checkPaying callback
            Newton newton;
            newton = Newton.getSharedInstance();
            if (newton != null) {
                if ((newton.isUserLogged() == true) && newton.getUserToken().startsWith("N_")) {
                    IUserPayingCallBack listener = new IUserPayingCallBack() {
                        @Override
                        public void onSuccess(NewtonPaymentObj newtonPaymentObj) {
                            map.put("RESULT",newtonPaymentObj);
                            notifyWaiter(map);
                        }

                        @Override
                        public void onFailure(NewtonError newtonError) {
                            notifyWaiter(map);
                        }
                    };
                    newton.getPaymentManager().isUserPayingForDefault(listener);
                    // Cleared only after the request is issued, so a throw before that point still
                    // wakes the waiter below.
                    checkError = false;
                }
            }
        } catch (Exception ex) {}

        if (checkError == true) {
            notifyWaiter(map);
        }
        return;
    }

    /**
     * Builds the EventNameResult value from, in order: the given result lowercased, the JSON
     * status field, Success for code 200, or the code followed by ": unknown". For example,
     * eventName config with code 404, no result and no status gives ConfigResult = 404: unknown.
     */
    public void sendJsonResult(EventPayload payload, String eventName, String code, String result, String contents, PreferenceStore preferences) {
        payload.setResponseCode(code);

        LinkedTreeMap<String, Object> map = new LinkedTreeMap<String, Object>();

        NewtonType type = NewtonType.CLASSIC;
        if (contents != null) {
            try {
                Gson gson = new Gson();
                // contents must be a JSON object. A parse failure, or a status, version or md5
                // that is not a string, falls through to the plain sendEvent at the end, which
                // carries only the response code.
                LinkedTreeMap<String ,Object> linkedTreeMap = gson.fromJson(contents, LinkedTreeMap.class);

                if (result != null) {

                    map.put(capitalize(eventName) + "Result", result.toLowerCase());
                } else {
                    result = (String) linkedTreeMap.get("status");
                    if (result != null) {
                        map.put(capitalize(eventName) + "Result", result);
                    } else {

                        if (code.equals("200") == true) {
                            map.put(capitalize(eventName) + "Result", "Success");
                        } else {

                            map.put(capitalize(eventName) + "Result", code + ": unknown");
                        }
                    }
                }

                String version = (String) linkedTreeMap.get("version");
                if (version != null) {

                    map.put("JsonVersionNew", version);
                }

                String md5 = (String) linkedTreeMap.get("md5");
                if (md5 != null) {

                    map.put("JsonMd5New", md5);
                }

                String oldVersion = null;
                String oldMd5 = null;

                // preferences may be null, as on the sendStringEvent path; then no old values are
                // compared.
                if (preferences != null) {
                    oldVersion = preferences.getString("version",null);
                    oldMd5 = preferences.getString("md5",null);
                }
                // Old values and JsonUpdated are added only when an old md5 is stored and differs
                // from the new one, including when the new md5 is missing.
                if (oldMd5 != null) {

                    if (oldMd5.equals(md5) == false) {

                        map.put("JsonMd5Old", oldMd5);
                        if (oldVersion != null) {
                            map.put("JsonVersionOld", oldVersion);
                        }
                        map.put("JsonUpdated",true);
                    }
                }

                sendEventWithMap(eventName,map,payload,type);
                return;
            } catch (Exception ex) {}
        } else if (code.equals("304") == true) {

            // Without contents, code 304 is reported as not modified. For example, sendIntEvent
            // with 304 and eventName config gives ConfigResult = 304: not modified.
            map.put(capitalize(eventName) + "Result", "304: not modified");
            sendEventWithMap(eventName,map,payload,type);
            return;
        } else if (result != null) {

            // Without contents, a given result is lowercased just as in the parsed case.
            map.put(capitalize(eventName) + "Result", result.toLowerCase());
            sendEventWithMap(eventName,map,payload,type);
            return;
        }
        // Reached when contents is null with no result and a code other than 304, or when handling
        // the contents threw.
        sendEvent(eventName,payload);
        return;
    }

    /**
     * sendStringEventWithPrefs routes simple events through here too, using the value as the code
     * and the resource name as the contents.
     */
    public void sendJsonUpdate(String eventName, String code, String result,String contents, PreferenceStore preferences) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        sendJsonResult (payload,eventName,code,result,contents,preferences);
        return;
    }


    /**
     * HardcodedJson is false if WrapperActivity.getInstance() or its check throws.
     */
    public void loginFromStoredIds(final Context context, final PreferenceStore preferences, boolean isNewInstall) {
        boolean hardcodedJson = false;
        try {
            hardcodedJson = WrapperActivity.getInstance().isHardcodedJson(preferences);
        } catch (Exception e) {}

        initialize(context, preferences, isNewInstall,hardcodedJson);
    }

    /**
     * Returns early when Newton already exists, so a second call neither rebuilds properties nor
     * replays events.
     */
    public void initialize(final Context context, PreferenceStore preferences, boolean isNewInstall,boolean hardcodedJson) {
        WrapperLog.log("initialize_app");

        if (disabled) {
            return;
        }

        try {
            // A throw from getSharedInstance is taken to mean Newton is not set up yet; a normal
            // return means it already is.
            Newton.getSharedInstance();
            WrapperLog.log("initialize_app already init");
            return;
        } catch (Exception ex) {}

        EventPayload eventPayload;
        try {

            // Startup properties are assembled in this order. A later helper overwrites keys set
            // by an earlier one, as addInstalledAppVersions does with the version keys from
            // addInstallInfo.
            eventPayload = new EventPayload(context, preferences, isNewInstall);
            SimpleObject properties = SimpleObject.fromJSONObject(eventPayload.toJson());
            addHardcodedJson(context,properties,hardcodedJson);
            addRamSize(context,properties);
            addInstallInfo(context,properties);
            addIdentifiers(context,properties,preferences);
            addInstalledAppVersions(context,properties);
            addLaunchCount(context,properties,preferences,isNewInstall);

            String configname = NewtonConfigTools.loadConfig(NewtonConfigTools.defaultConfigName);
            WrapperLog.log("initialize_app getSharedInstanceWithConfig");
            // Newton becomes available here. From now on, sendNewtonEvent reaches it directly
            // instead of queueing.
            Newton instance = Newton.getSharedInstanceWithConfig(context, configname, properties);
            SnowPlowManager.trackUserContext(instance.getSnowplowUser());

            newSubscription = false;

            // replay the events queued before Newton was initialised
            HashMap<String, SimpleObject> oldPendingEvents = pendingEvents;
            // The map is swapped before replay, so the iteration runs over a map that
            // sendNewtonEvent no longer writes to.
            pendingEvents = new LinkedHashMap<String, SimpleObject>();

            for(String name : oldPendingEvents.keySet()) {
                SimpleObject simpleObject = oldPendingEvents.get(name);
                NewtonType newtonType = NewtonType.CLASSIC;
                try {
                    // The NewtonType marker written by sendNewtonEvent selects the call, and a
                    // missing or unknown marker falls back to CLASSIC. setNull then clears the
                    // marker before sending.
                    Object marker = simpleObject.get("NewtonType");
                    if (marker instanceof String) {
                        newtonType = NewtonType.valueOf((String) marker);
                    }
                } catch (Exception e) {}
                simpleObject.setNull("NewtonType");


                // Because the queue is keyed by name, a TIMED_STOP queued after a TIMED_START of
                // the same name replaces it, and only the stop is replayed.
                switch (newtonType) {
                    case TIMED_START:
                        instance.timedEventStart(name,simpleObject);
                        break;
                    case TIMED_STOP:
                        instance.timedEventStop(name);
                        break;
                    case CLASSIC:
                        instance.sendEvent(name, simpleObject);
                        break;
                }
            }

            if (isNewInstall == true) {
                // newton must be init before callback or registerDevice is called
                setPushCallback(context,instance);
                registerPush(context);
                // sendSharedPreference reports once after this.
                sharePending = true;
            }

            // The map is null, so no waiter is involved, and clearData follows isNewInstall.
            // Newton is set up: the login must not wait for this initialisation to end.
            initializing.set(false);
            loginDefault(context,preferences,false,isNewInstall);
        } catch (Exception ex) {}

        // This runs even if setup above threw. In that case WrapperLoad and AppCenter queue in
        // pendingEvents, while the install event is dropped.
        if (isNewInstall == true) {
            sendStartEvents(context, preferences);
        } else {
            onWrapperInit(context,preferences);
        }

        // Set again so that waiters stop waiting even when setup threw before the earlier set.
        initializing.set(false);


    }

    /**
     * Empty in this class. It runs instead of the start events when isNewInstall is false.
     */
    protected void onWrapperInit(Context context,PreferenceStore preferences) {
        // hook called when wrapper already exists and is initialized
    }


    public void sendPackageInstall(Context context, String packageName) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        // Package info is read for the named package, and its name is stored as well.
        payload.setPackageInfo(context,packageName);
        payload.setPackageName(packageName);
        sendEvent("PackageInstall",payload);
        return;
    }

    public void sendPackagesList(Context context,String[] packagesList) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.setPackagesList(packagesList);
        sendEvent("PackagesList", payload);
        return;
    }

    /**
     * Returns true when no login flow was started, and the caller must then wake the waiter
     * itself. Once a flow starts, its success or failure callback wakes it. The flow is chosen
     * from the tokenLogin and externalIdLogin flags set by login.
     */
    public boolean loginUser(final Context context, EventPayload payload, String newtonToken, String newtonUserIdentifier, final HashMap map, boolean autoPin) {
        boolean loginNotStarted = true;

        try {
            final Newton newton;
            newton = Newton.getSharedInstance();
            if (newton != null) {

                // Replaces any earlier state listener with one that ignores changes.
                newton.setOnUserStateChangeListener(new IStateChange() {
                    @Override
                    public void onLoginStateChange(NewtonError newtonError) {

                    }
                });

                IBasicResponse receiver = new IBasicResponse() {
                    @Override
                    public void onSuccess() {
                        // On success the waiter is woken first; push registration and the
                        // SnowPlowManager user context follow.
                        notifyWaiter(map);

                        WrapperLog.log("registerNotif from loginUser");

                        registerPush(context);
                        SnowPlowManager.trackUserContext(newton.getSnowplowUser());

                    }

                    @Override
                    public void onFailure(NewtonError newtonError) {
                        notifyWaiter(map);
                    }
                };

                // The payload becomes custom data for the token, external-ID and custom-ID flows;
                // the msisdn and pin flow does not use it.
                SimpleObject properties = SimpleObject.fromJSONObject(payload.toJson());
                LoginBuilder loginBuilder = newton.getLoginBuilder().setOnFlowCompleteCallback(receiver);

                // Any existing session is logged out before the new flow starts.
                if (newton.isUserLogged() == true) {
                    newton.userLogout();
                }

                BaseLoginFlow selectedLoginFlow;

                if (autoPin == true) {
                    loginBuilder.setMsisdn("+34600000000");
                    loginBuilder.setPin("0000");
                    selectedLoginFlow = loginBuilder.getMsisdnPinLoginFlow();
                    // autoPin also sets the static tokenLogin, which stays set until login resets
                    // it.
                    tokenLogin = true;
                } else if (tokenLogin == true) {
                    // newtonToken goes through Base64Encoder.toBytes and is rebuilt as a String
                    // using the platform default charset.
                    String pony = new String(Base64Encoder.toBytes(newtonToken));
                    loginBuilder
                            .setCustomData(properties)
                            .setPony(pony);
                    selectedLoginFlow = loginBuilder.getMfpLoginFlow();
                } else {

                    if (externalIdLogin == true) {
                        loginBuilder
                                .setCustomData(properties)
                                .setExternalID(newtonUserIdentifier);
                        selectedLoginFlow = loginBuilder.getExternalLoginFlow();
                    } else {
                        loginBuilder
                                .setCustomData(properties)
                                .setCustomID(newtonUserIdentifier);
                        selectedLoginFlow = loginBuilder.getCustomLoginFlow();
                    }
                }

                // A null flow from the builder counts as not started.
                if (selectedLoginFlow != null) {
                    selectedLoginFlow.startLoginFlow();
                    loginNotStarted = false;
                }
            }
        } catch (Exception ex) {}
        return loginNotStarted;
    }

    /**
     * Wakes one thread waiting on map's monitor; notify must hold that monitor, hence the
     * synchronized block. A null map means nobody waits.
     */
    public void notifyWaiter(HashMap map) {
        if (map != null) {
            try {
                synchronized (map) {
                    map.notify();
                }
            } catch (Exception e) {}
        }
    }

    public void sendPreference(String preferenceName,String reason, String source) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        // For example, preferenceName sound, reason off and source menu send PreferenceSound with
        // SoundReason=off and SoundSource=menu.
        String event = capitalize(preferenceName);
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<String, Object>();
        map.put(event + "Reason", reason);
        if (source != null) {
            map.put(event + "Source", source);
        }
        sendEventWithMap("Preference" + event, map, payload,NewtonType.CLASSIC);
        return;
    }


    public void sendPushNotif(String pushId,String status, String contentType, String contentId,String campaignType) {
        if (disabled || disabledForWrapper || disabledForPush) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.setPushId(pushId);
        payload.setPushStatus(status);
        payload.setContentType(contentType);
        payload.setContentId(contentId);
        payload.setCampaignType(campaignType);

        sendEvent("PushNotif",payload);
        return;
    }

    /**
     * The companion type becomes the key and the package the value; the gating happens in
     * sendEventWithMap.
     */
    public void sendCtaCompanion(String comType, String comPackage) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<String, Object>();
        map.put(comType,comPackage);
        sendMapEvent("CTA_Companion", map);
    }

    /**
     * Map values become typed fields: an int when parseable, else a float, else a bool when the
     * value is a Boolean, else a formatted string. '200' becomes int 200 and '1.5' becomes float
     * 1.5, but the string 'true' stays a string.
     */
    public void sendEventWithMap(String eventName, LinkedTreeMap<String, Object> map, EventPayload payload, NewtonType newtonType) {
        if (disabled || disabledForWrapper) {
            return;
        }

        try {
            SimpleObject simpleObject = SimpleObject.fromJSONObject(payload.toJson());
            if (map != null) {
                for(String key : map.keySet()) {
                    Object value = map.get(key);
                    // stored as int, else float, else boolean, else string
                    try {
                        simpleObject.setInt(key, Integer.parseInt("" + value));
                    } catch (Exception e) {
                        try {
                            simpleObject.setFloat(key, Float.parseFloat("" + value));
                        } catch (Exception e2) {
                            try {
                                simpleObject.setBool(key, (Boolean) value);
                            } catch (Exception e3) {
                                simpleObject.set(key, ValueFormatter.format("" + value));
                            }
                        }
                    }
                }
            }
            // Names longer than 32 characters are cut to their first 32.
            if (eventName.length() > 32) eventName = eventName.substring(0,32);
            sendNewtonEvent(eventName, newtonType, simpleObject);
        } catch (Exception ex) {}
        return;
    }

    /**
     * Any throw, including Newton not being set up, queues the event instead. The event is marked
     * with DoneBeforeEndOfNewtonInitialisation and its NewtonType name, so initialize can replay
     * it.
     */
    protected void sendNewtonEvent(String eventName, NewtonType newtonType, SimpleObject simpleObject) {
        try {
            Newton newton;
            newton = Newton.getSharedInstance();
            switch (newtonType) {
                case TIMED_START:
                    newton.timedEventStart(eventName,simpleObject);
                    break;

                case TIMED_STOP:
                    newton.timedEventStop(eventName);
                    break;

                case CLASSIC:
                    newton.sendEvent(eventName,simpleObject);
                    break;
            }

        } catch (Exception ex) {
            // Newton not ready yet: keep the event until initialisation
            try {
                simpleObject.set("DoneBeforeEndOfNewtonInitialisation", "true");
                simpleObject.set("NewtonType",newtonType.toString());
                pendingEvents.put(eventName,simpleObject);
            } catch (Exception ex2) {}
        }
        return;
    }
    public void sendSharedPreference(String source,List<String> keys) {
        try {
            // sharePending is cleared before the flag check, so a disabled run still uses up the
            // single report set up by initialize.
            if (sharePending == true) {
                sharePending = false;
                EventPayload payload = new EventPayload();
                SimpleObject simpleObject = SimpleObject.fromJSONObject(payload.toJson());
                simpleObject.setString("ShareUsageType",source);
                // A null or empty list leaves ShareKeyList out; otherwise List.toString gives text
                // such as [a, b].
                if ((keys != null) && (keys.size() > 0)) {
                    simpleObject.setString("ShareKeyList",keys.toString());
                }
                if (!disabled && !disabledForWrapper) {
                    sendNewtonEvent("UseSharedPreference", NewtonType.CLASSIC, simpleObject);
                }
            }
        } catch (Exception ex) {}
        return;
    }

    public void sendMapEvent(String eventName, LinkedTreeMap<String, Object> map) {
        EventPayload payload = new EventPayload();
        sendEventWithMap(eventName, map, payload,NewtonType.CLASSIC);
        return;
    }

    public void sendSimpleEvent(String eventName) {
        EventPayload payload = new EventPayload();
        sendEvent(eventName,payload);
        return;
    }

    /**
     * Plain events go through sendEventWithMap with an empty map, so gating, name truncation and
     * queueing all apply.
     */
    public void sendEvent(String eventName, EventPayload payload) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<String, Object>();
        NewtonType newtonType = NewtonType.CLASSIC;
        sendEventWithMap(eventName,map,payload,newtonType);

    }

    public void sendTimedStart(String eventName, EventPayload payload) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<String, Object>();
        sendEventWithMap(eventName,map,payload,NewtonType.TIMED_START);
    }

    /**
     * Newton's stop call takes only the name; the empty payload matters only if the stop is
     * queued.
     */
    public void sendTimedStop(String eventName) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<String, Object>();
        sendEventWithMap(eventName,map,new EventPayload(),NewtonType.TIMED_STOP);
    }

    /**
     * Builds the action name as screen, then source if any, then value, joined by dots. shop,
     * promo and 3 give shop.promo.3, and an empty source gives shop.3. No disabled flag is
     * checked.
     */
    public void sendActionEvent(String screen, int value, String action, String status,String source) {
        try {
            Map eventData = new HashMap();
            if ((source != null) && (source.length() > 0)) {
                screen += "." + source;
            }
            screen += "." + value;
            eventData.put("name",screen);
            JsonTypes.SelfDescribingJson event = new JsonTypes.SelfDescribingJson("iglu:com.digitalvirgo/action/jsonschema/1-0-0", eventData);
            EventTypes.SelfDescribingEvent trackedEvent = new EventTypes.SelfDescribingEvent(event);
            SnowPlowManager.trackSelfDescribing(trackedEvent);
        } catch (Exception e) {}
    }

    public void sendWebviewError(String url, int errorCode, String errorMessage) {
        try {
            // The tracked exception message is webview followed by the url, with a random UUID.
            ExceptionEvent trackedException = new ExceptionEvent("webview " + url, UUID.randomUUID());
            trackedException.exceptionName = "com.mileren.wrapper.WebviewError";
            SnowPlowManager.trackSelfDescribing(trackedException);
        } catch (Exception e) {}
    }

    public void sendBillingWebviewError(String url, String errorMessage) {
        try {
            ExceptionEvent trackedException = new ExceptionEvent(url, UUID.randomUUID());
            trackedException.exceptionName = "com.mileren.wrapper.billing.BillingActivity.Webview";
            SnowPlowManager.trackSelfDescribing(trackedException);
        } catch (Exception e) {}
    }

    /**
     * Stores the start time in GamePlayStartTime before opening the timed event, so that
     * sendGameSession can compute the duration.
     */
    public void sendGameHeartbeatStart(Context context, PreferenceStore preferences) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.addSessionInfo(context);
        payload.addGameInfo(context);

        Date date = new Date();
        long start = date.getTime();
        preferences.put("GamePlayStartTime",start);

        payload.setStartDate(date);
        payload.addDeviceInfo(context);
        sendTimedStart("GamePlayHeartbeat",payload);
        return;
    }

    public void sendSubscriptionStatus(Context context, PreferenceStore preferences, String itemId, String subsDate) {
        if (disabled || disabledForWrapper) {
            return;
        }
        // A null subsDate sends nothing. Otherwise itemId goes in as the subscription type and
        // subsDate as the result.
        if (subsDate == null) {
            return;
        }


        EventPayload payload = new EventPayload();
        payload.setSubscriptionType(itemId);
        payload.setSubscriptionResult(subsDate);
        sendEvent("SubscriptionStatus",payload);
        return;
    }

    public void sendSubscriptionCheck(Context context, PreferenceStore preferences, String itemId, String subsTime) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.setItemId(itemId);
        payload.setSubscriptionTime(subsTime);
        sendEvent("SubscriptionCheck",payload);
        return;
    }

    /**
     * For example, newsub followed by sub gives two SubscriptionStatus events, both typed newsub.
     * A result is set only on success.
     */
    public void sendSubscriptionNew(Context context, boolean success, String type) {
        if (disabled || disabledForWrapper) {
            return;
        }

        if (type == null) {
            return;
        }

        // once a "newsub" was seen, later "sub" events are reported as "newsub"
        if (type.equals("newsub")) {
            newSubscription = true;
        } else if (type.equals("sub")) {
            if (newSubscription == true) {
                type = "newsub";
            }
        }

        EventPayload payload = new EventPayload();
        payload.setSubscriptionType(type);
        if (success == true) {
            payload.setSubscriptionResult("Success");
        }
        sendEvent("SubscriptionStatus",payload);
        return;
    }

    public void sendPackageUninstall(Context context, String packageName) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.setPackageName(packageName);
        sendEvent("PackageUninstall",payload);
        return;
    }

    public void sendWebViewBilling(Context context, String baseUrl, String query) {
        // The billing error is tracked with baseUrl before the flag check. When present, query
        // becomes the Newton event's status.
        sendBillingWebviewError(baseUrl,query);
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.setUrl(baseUrl);
        payload.setWebViewType("BILL");
        if (query != null) {
            payload.setStatus(query);
        }
        sendEvent("WebView_Billing",payload);
        return;
    }

    public void sendWebViewDown(Context context, String baseUrl, String errorCode) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.setUrl(baseUrl);
        payload.setWebViewType("DOWN");
        if (errorCode != null) {
            payload.setErrorCode(errorCode);
        }
        sendEvent("WebView",payload);
        return;
    }

    public void sendWebViewError(Context context, String error, String orig, String baseUrl, int errorCode, String errorMessage) {
        // For example, a/b/page gives page, and because split drops trailing empty parts, a/b/
        // gives b. The SnowPlowManager error is tracked only for a non-null baseUrl and before the
        // flag check.
        if (baseUrl != null) {
            // keep only the last path segment of the url
            String split[] = baseUrl.split("/");
            baseUrl = split[split.length - 1];
            String nameScreen = baseUrl;
            // orig names the screen unless it is null, empty, or the text null in any case.
            if (((orig != null) && (orig.length() > 0) && (orig.equalsIgnoreCase("null") == false))) {
                nameScreen = orig;
            }
            sendWebviewError(nameScreen,errorCode,errorMessage);
        }
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.setUrl(baseUrl);
        payload.setWebViewType(error);

        LinkedTreeMap<String, Object> map = new LinkedTreeMap<String, Object>();
        // ErrorCode is passed as text, and sendEventWithMap turns it back into an int.
        map.put("ErrorCode",String.valueOf(errorCode));
        if (errorMessage != null) {
            map.put("ErrorMessage",errorMessage);
        }
        if (orig != null) {
            payload.setOrigin(orig);
        }
        sendEventWithMap("WebViewError",map,payload,NewtonType.CLASSIC);
        return;
    }

    public void sendWebViewAycp(Context context, String url, String wlForm, String wlFactory) {
        if (disabled || disabledForWrapper) {
            return;
        }

        EventPayload payload = new EventPayload();
        payload.setUrl(url);
        payload.setWebViewType("AYCP");
        if (wlForm != null) {
            payload.setOrigin(wlForm);
        }
        // An empty factory is left out, while wlForm is added whenever it is non-null.
        if ((wlFactory != null) && ("".equals(wlFactory) == false)) {
            payload.setFactory(wlFactory);
        }
        sendEvent("WebView",payload);
        return;
    }

    /**
     * getAndSet lets only one caller enter the loop. The loop runs on the calling thread and
     * returns only after heartbeatActive is cleared or a send fails.
     */
    public void startHeartbeat() {
        if (disabled || disabledForWrapper || disabledForPush) {
            return;
        }

        if (heartbeatActive.getAndSet(true) == true) {
            // already running
            return;
        }

        EventPayload payload = new EventPayload();
        heartbeatLoop(payload);
    }

    public void heartbeatLoop(EventPayload payload) {
        // Waits for initialize, up to about 10 s, before the first beat.
        waitForInit();

        Newton newton = null;
        SimpleObject simpleObject = null;


        int count = 0;

        try {
            while (heartbeatActive.get() == true) {
                try {
                    // number of 200 ms ticks: short for the first 15 beats, then longer
                    int waitTicks = 5;
                    // Ten ticks give 2 s between beats while count is under 15; after that, 50
                    // ticks give 10 s.
                    if (count >= 15) {
                        waitTicks = 10 * waitTicks;
                    } else {
                        waitTicks = 2 * waitTicks;
                    }
                    int total = 0;
                    // The flag is checked on every tick, so a start or end event stops the loop
                    // within 200 ms.
                    while ((total < waitTicks) && (heartbeatActive.get() == true)) {
                        Thread.sleep(200);
                        total++;
                    }
                } catch (Exception e) {
                    heartbeatActive.set(false);
                    break;
                }

                if (heartbeatActive.get() == true) {
                    try {
                        simpleObject = SimpleObject.fromJSONObject(payload.toJson());

                        if (newton == null) {
                            // count restarts at 0 when Newton is first fetched, so the 2 s spacing
                            // is counted from that point.
                            count = 0;
                            newton = Newton.getSharedInstance();
                        }

                        if (newton != null) {
                            newton.sendEvent("WrapperHeartbeat", simpleObject);
                        }
                    } catch (Exception ex) {
                        // A send failure, or getSharedInstance throwing, ends the loop and clears
                        // the flag so startHeartbeat can run it again.
                        heartbeatActive.set(false);
                        break;
                    }
                }
                count++;
            }
        } catch (Exception ex2) {}

    }

    public void sendWrapperStart(Intent intent) {
        // heartbeat must not be active in any other event
        if (disabled || disabledForWrapper || disabledForPush) {
            return;
        }

        // Stops a running heartbeatLoop.
        heartbeatActive.set(false);
        try {
            EventPayload payload = new EventPayload();
            SimpleObject simpleObject = SimpleObject.fromJSONObject(payload.toJson());
            // BeforeGame or AfterGame is chosen from MainApplication.isBeforeGame.
            if (MainApplication.isBeforeGame == true) {
                simpleObject.set("BeforeGame",true);
            } else {
                simpleObject.set("AfterGame",true);
            }
            if (intent != null) {
                Uri deepUri = intent.getData();
                if (deepUri != null) {
                    String scheme = deepUri.getScheme();
                    // Only the wrapper scheme counts as a deep link, and src is copied when
                    // present.
                    if ((scheme != null) && (scheme.equals("wrapper") == true)) {
                        simpleObject.set("StartFromDeepLink",true);
                        String src = deepUri.getQueryParameter("src");
                        if (src != null) {
                            simpleObject.set("DeepLinkSource",src);
                        }
                        // Clearing the data keeps the same intent from being reported as a deep
                        // link again.
                        intent.setData(null);
                    }
                }
            }

            sendNewtonEvent("WrapperStart",NewtonType.CLASSIC,simpleObject);
        } catch (Exception e) {}
        return;
    }

    public void sendWrapperEnd(String lastScreen) {
        // heartbeat must not be active in any other event
        long elapsed = System.currentTimeMillis() - MainApplication.wrapperScreenSessionStart;
        if (disabled || disabledForWrapper || disabledForPush) {
            return;
        }

        heartbeatActive.set(false);
        try {
            String screenState = screenState(lastScreen);

            EventPayload payload = new EventPayload();
            payload.setLastScreen(lastScreen == null ? "OtherApp (unknown)" : lastScreen);
            SimpleObject simpleObject = SimpleObject.fromJSONObject(payload.toJson());
            if (WrapperActivity.createTime > 0) {
                // Unlike sendGameEnd, these steps share one try. A throw here, such as from
                // parseInt or WrapperActivity.getInstance(), drops the whole event.
                simpleObject.set("SplashScreenDuration", Integer.parseInt("" + (System.currentTimeMillis() - WrapperActivity.createTime)));
            }

            simpleObject.set("WrapperDuration", Integer.parseInt("" + elapsed));
            if (MainApplication.isBeforeGame == true) {
                simpleObject.set("BeforeGame",true);
            } else {
                simpleObject.set("AfterGame",true);
            }
            // The key is WrapperStopScreen or WrapperPauseScreen and holds the current screen from
            // WrapperActivity.
            simpleObject.set("Wrapper"+screenState+"Screen",WrapperActivity.getInstance().getCurrentScreen());

            // Reset so the splash duration is reported only once.
            WrapperActivity.createTime = -1;
            sendNewtonEvent("Wrapper" + screenState, NewtonType.CLASSIC, simpleObject);
        } catch (Exception e) {}
        return;
    }


    private void addHardcodedJson(Context context, SimpleObject simpleObject, boolean value) {
        simpleObject.setBool("HardcodedJson",value);
    }

    /**
     * For example, the value 304 reaches sendJsonResult as code 304 with no contents, giving a
     * not-modified result. With 200, only the response code is sent.
     */
    public void sendIntEvent(String eventName, int value) {
        sendStringEvent(eventName,""+value,null);
    }

    public void sendStringEvent(String eventName, String value, String resourceName) {
        sendStringEventWithPrefs(eventName,value,resourceName,null);
    }

    /**
     * In sendJsonUpdate, value becomes the response code and resourceName the JSON contents, while
     * result is null.
     */
    public void sendStringEventWithPrefs(String eventName, String value, String resourceName, PreferenceStore preferences) {
        sendJsonUpdate(eventName,value,null,resourceName,preferences);
    }

    /**
     * Upper-cases only the first character, so config gives Config. An empty string makes
     * substring throw.
     */
    protected String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }


    public void startLogin(final Context context, final PreferenceStore preferences, final HashMap map, boolean forceLogin, boolean clearData, boolean autoPin) {
        // clearData goes to the EventPayload constructor; forceLogin and autoPin pass straight to
        // login.
        login(context,preferences,new EventPayload(clearData),map,forceLogin,autoPin);
    }


    /**
     * No waiter map and no autoPin. initialize passes isNewInstall as clearData.
     */
    public void loginDefault(Context context, PreferenceStore preferences, boolean forceLogin, boolean clearData) {
        startLogin(context,preferences,null,forceLogin,clearData,false);
    }


}
