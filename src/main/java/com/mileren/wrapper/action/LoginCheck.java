/*
 * Answers login questions from two sides: execute2 as a workflow action, and handleRequest for web
 * view requests. Both decide through isLoggedIn, which reads two tokens from the preference store.
 * handleRequest then picks a target url from the query and opens it in WrapperActivity.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

/**
 * Lets a page ask the wrapper whether the user is logged in. A page navigates to
 * ".../wrapper/loginCheck?success=URL&failure=URL" and the wrapper opens the success url when an
 * authentication or Newton token is stored, the failure url otherwise. A page navigates to
 * ".../wrapper/userInfo?callback=URL" and the wrapper opens the callback url with
 * "authenticated" (1/0) and "user_id" (the Newton id, empty when unknown) added to its query.
 * As a configured action it succeeds when the user is logged in.
 */
public class LoginCheck extends Action {

    public static final String LOGIN_CHECK_PATH = "/wrapper/loginCheck";
    public static final String WRAPPER_USER_INFO_PATH = "/wrapper/userInfo";

    @Override
    public boolean execute2(Context context) throws Exception {
        return isLoggedIn(Preferences_.getInstance_(context));
    }

    static boolean isLoggedIn(PreferenceStore preferences) {
        // Either token alone is enough; a missing key reads as the empty default and counts as
        // logged out.
        return preferences.getString("authenticationToken", "").length() > 0
                || preferences.getString("newtonToken", "").length() > 0;
    }

    /**
     * True when the request was answered by opening the target url; false (the web view loads
     * the url itself) when the target is missing or the wrapper is not running.
     */
    public static boolean handleRequest(WebResourceRequest request) {
        try {
            Uri uri = request.getUrl();
            String path = uri.getPath();
            if (path == null) {
                return false;
            }
            WrapperActivity activity = WrapperActivity.getInstance();
            boolean loggedIn = isLoggedIn(Preferences_.getInstance_(activity));
            String target = null;
            // contains matches the path anywhere, e.g. /site/wrapper/loginCheck; loginCheck is
            // tested before userInfo.
            if (path.contains(LOGIN_CHECK_PATH)) {
                // e.g. when logged in, ?success=a&failure=b opens a; a missing parameter leaves
                // target null and the web view loads the request itself.
                target = uri.getQueryParameter(loggedIn ? "success" : "failure");
            } else if (path.contains(WRAPPER_USER_INFO_PATH)) {
                String callback = uri.getQueryParameter("callback");
                if (callback != null) {
                    String userId = Preferences_.getInstance_(activity).getString("newtonId", "");
                    // Appends to the callback's own query, e.g. callback cb?x=1 for a logged-in
                    // user with id 42 gives cb?x=1&authenticated=1&user_id=42.
                    target = Uri.parse(callback).buildUpon()
                            .appendQueryParameter("authenticated", loggedIn ? "1" : "0")
                            .appendQueryParameter("user_id", userId == null ? "" : userId)
                            .build().toString();
                }
            }
            if (target == null || target.length() == 0) {
                return false;
            }
            activity.openUrl(target, null, null, false, true, false, false, null, null);
            return true;
        } catch (Exception e) {
            // Any exception, e.g. openUrl on a null activity, makes the request fall through to
            // the web view.
            return false;
        }
    }
}
