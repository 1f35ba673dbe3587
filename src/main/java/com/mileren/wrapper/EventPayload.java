/*
 * Collects event properties in a single JSONObject. Every setter and add method funnels through
 * put, which swallows JSON errors, and toJson hands out a copy. The helpers that read the context
 * query the package manager, Build and Utils, and leave keys out when a lookup fails. A key
 * written twice keeps the last value; for example, PackageName can come from both the constructor
 * and setPackageName.
 */
package com.mileren.wrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The properties of one Newton event, built with setters and handed over as JSON. */
public class EventPayload {
    /**
     * Day/month/year followed by 24-hour time, formatted in the device's default time zone.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    /**
     * The object being filled; callers never get it directly, only copies from toJson.
     */
    private final JSONObject json = new JSONObject();

    public EventPayload() {
    }

    /** The properties Newton is set up with: install state, wrapper and app versions, workflow JSON version. */
    public EventPayload(Context context, PreferenceStore preferences, boolean isNewInstall) {
        // If getConfig returns null, org.json's put removes the key instead of storing a null.
        put("NewInstall", isNewInstall);
        put("WrapperVersion", WrapperUtils.BuildInfo.getConfig("wrapper_version"));
        put("WrapperIdUniq", WrapperUtils.BuildInfo.getConfig("id_uniq"));
        // Without a context, the package name and the app version keys are skipped.
        if (context != null) {
            put("PackageName", context.getPackageName());
            addVersion(context, context.getPackageName(), "AppVersion", "AppVersionCode");
        }
        if (preferences != null) {
            // A missing preference yields null, so JsonVersion and JsonMd5 are then left out.
            put("JsonVersion", preferences.getString("version", null));
            put("JsonMd5", preferences.getString("md5", null));
        }
    }

    /** The custom data of a login: whether the user's data is cleared. */
    public EventPayload(boolean clearData) {
        put("ClearData", clearData);
    }

    public JSONObject toJson() {
        try {
            // Round-trips through text so the caller gets an independent copy: values added later,
            // or changes made to the copy, don't cross over. A parse failure yields an empty
            // object.
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Errors such as a NaN or infinite number are ignored, so one bad value never stops the event;
     * a null value removes the key.
     */
    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private static String formatDate(Date date) {
        // A new formatter on every call, since SimpleDateFormat instances must not be shared
        // between threads. Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(date);
    }

    public void addAppCenterInfo(Context context) {
        // The installed flag and the version come from two separate lookups. When the named
        // package is missing, getPackageInfo throws and only the flag is written.
        put("AppCenterInstalled", Utils.isOrangeUpdateInstalled(context));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.orange.update", 0);
            put("AppCenterVersion", info.versionName);
        } catch (Exception ignored) {
        }
    }

    public void addDeviceInfo(Context context) {
        put("DeviceManufacturer", Build.MANUFACTURER);
        put("DeviceModel", Build.MODEL);
        put("OsVersion", Build.VERSION.RELEASE);
        put("SdkVersion", Build.VERSION.SDK_INT);
        try {
            // If the array is null or too short, the exception is caught; with one element,
            // OperatorCode is kept and OperatorName is left out.
            String[] operator = Utils.getOperatorInfo(context);
            put("OperatorCode", operator[0]);
            put("OperatorName", operator[1]);
        } catch (Exception ignored) {
        }
    }

    public void addGameInfo(Context context) {
        // This app's own package, the same value the full constructor stores as PackageName.
        put("GamePackage", context.getPackageName());
        addVersion(context, context.getPackageName(), "GameVersion", "GameVersionCode");
    }

    public void addSessionInfo(Context context) {
        // SessionStart appears only while a wrapper screen session is open; MainApplication resets
        // the stamp to 0 when the last wrapper screen stops.
        if (MainApplication.wrapperScreenSessionStart > 0) {
            put("SessionStart", formatDate(new Date(MainApplication.wrapperScreenSessionStart)));
        }
        put("Language", Utils.getLanguage(context));
        put("Country", Utils.getCountry(context));
    }

    /**
     * Works for any installed package; for an unknown package no keys are written.
     */
    public void setPackageInfo(Context context, String packageName) {
        addVersion(context, packageName, "PackageVersion", "PackageVersionCode");
    }

    /**
     * Writes both keys or neither: a missing package throws NameNotFoundException before any put.
     */
    private void addVersion(Context context, String packageName, String nameKey, String codeKey) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            put(nameKey, info.versionName);
            put(codeKey, info.versionCode);
        } catch (Exception ignored) {
        }
    }

    public void setAction(String action) {
        put("Action", action);
    }

    public void setAuthentication(String authentication) {
        put("Authentication", authentication);
    }

    public void setCampaignType(String campaignType) {
        put("CampaignType", campaignType);
    }

    public void setContentId(String contentId) {
        put("ContentId", contentId);
    }

    public void setContentType(String contentType) {
        put("ContentType", contentType);
    }

    public void setDuration(long duration) {
        put("Duration", duration);
    }

    public void setErrorCode(String errorCode) {
        put("ErrorCode", errorCode);
    }

    public void setFactory(String factory) {
        put("Factory", factory);
    }

    public void setItemId(String itemId) {
        put("ItemId", itemId);
    }

    public void setLastScreen(String lastScreen) {
        put("LastScreen", lastScreen);
    }

    public void setOrigin(String origin) {
        put("Origin", origin);
    }

    public void setPackageName(String packageName) {
        put("PackageName", packageName);
    }

    public void setPackagesList(String[] packagesList) {
        // For example, {"a", "b"} becomes "a,b"; both null and an empty array give "".
        put("PackagesList", packagesList == null ? "" : String.join(",", packagesList));
    }

    public void setPrice(int price) {
        put("Price", price);
    }

    public void setPushId(String pushId) {
        put("PushId", pushId);
    }

    public void setPushStatus(String pushStatus) {
        put("PushStatus", pushStatus);
    }

    public void setResponseCode(String responseCode) {
        put("ResponseCode", responseCode);
    }

    public void setScreen(String screen) {
        put("Screen", screen);
    }

    public void setSource(String source) {
        put("Source", source);
    }

    public void setStartDate(Date startDate) {
        // A null date makes format throw, and the exception reaches the caller because formatDate
        // runs outside put's try.
        put("StartDate", formatDate(startDate));
    }

    public void setStatus(String status) {
        put("Status", status);
    }

    public void setSubscriptionResult(String subscriptionResult) {
        put("SubscriptionResult", subscriptionResult);
    }

    public void setSubscriptionTime(String subscriptionTime) {
        put("SubscriptionTime", subscriptionTime);
    }

    public void setSubscriptionType(String subscriptionType) {
        put("SubscriptionType", subscriptionType);
    }

    public void setUrl(String url) {
        put("Url", url);
    }

    public void setWebViewType(String webViewType) {
        put("WebViewType", webViewType);
    }
}
