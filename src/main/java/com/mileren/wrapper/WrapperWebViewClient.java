/*
 * Handles navigation for a wrapper web view. The string shouldOverrideUrlLoading tests URL
 * patterns in a fixed order and handles cancel, SMS, billing, token, operation-id, login-page,
 * external and local URLs natively instead of loading them. The request overload sends login-check
 * GET requests to LoginCheck first. Login and billing responses are parsed elsewhere, and threads
 * waiting on them are woken through releaseLock, which notifies on a shared HashMap used as a
 * monitor. On page finish the client can report the page to the activity and inject a script that
 * calls back into the app when the body text changes.
 */
package com.mileren.wrapper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mileren.wrapper.action.Action;
import com.mileren.wrapper.action.LoginCheck;
import com.mileren.wrapper.action.SubscribeCheck_;
import com.mileren.wrapper.action.ws.BillingRequest;
import com.mileren.wrapper.action.ws.DownloadGame;
import com.mileren.wrapper.action.ws.LoginRequest;
import com.mileren.wrapper.parsor.ConfigParsor;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import java.util.HashMap;

public class WrapperWebViewClient extends WebViewClient {
    /**
     * When true, every URL not claimed by an earlier branch of shouldOverrideUrlLoading opens in
     * an external app.
     */
    private boolean openExternal = false;
    public WrapperUtils.TagLogger logger;
    {
        logger = new WrapperUtils.TagLogger("webViewClient");
    }
    /**
     * lastUrl and lastLoadTime let handleLoginUrl drop repeats of the same URL and calls within
     * 1000 ms of the last accepted one.
     */
    String lastUrl = null;
    long lastLoadTime = 0;

    /**
     * Records the body text length, and a MutationObserver calls Android.contentUpdated with the
     * new length only when it differs. A JavaScript interface named Android must be registered on
     * the web view for the call to reach the app.
     */
    private static String contentObserverScript =
            "var textSize=document.body.innerText.length;" +
                    "const options={childList:!0,subtree:!0,characterData:!0},callback=function(e){var t=document.body.innerText.length;t!=textSize&&(textSize=t,Android.contentUpdated(textSize))},observer=new MutationObserver(callback);" +
                    "observer.observe(document.body,options);";
    WrapperActivity activity;
    WebView webView;
    String url;
    String errorTag;
    boolean reportPageLoad;
    boolean injectJs;

    public WrapperWebViewClient(WrapperActivity activity, WebView webView, String url, String errorTag, boolean reportPageLoad, boolean injectJs) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
        this.errorTag = errorTag;
        this.reportPageLoad = reportPageLoad;
        this.injectJs = injectJs;
    }

    /**
     * Runs only when injectJs is set and marks the activity once the script is evaluated; any
     * failure is swallowed and leaves the flag unset.
     */
    private void injectContentObserver(WebView view, String url) {
        try {
            if (injectJs) {
                view.evaluateJavascript(contentObserverScript, null);
                activity.contentObserverInjected = true;
            }
        } catch (Exception ignored) {
        }
    }

    private synchronized void handleLoginUrl(String url, boolean validateToken) {
        if (lastUrl == null || !lastUrl.equals(url)) {
            // The URL must differ from the last accepted one and more than 1000 ms must have
            // passed. Example: A at t=0 is accepted, B at t=500 is dropped, and A again at t=2000
            // is dropped as equal to lastUrl. Both fields are updated before the request, so a
            // failed attempt still blocks repeats.
            if (System.currentTimeMillis() - lastLoadTime > 1000) {
                WrapperUtils.WebRequest webRequest;
                lastUrl = url;
                lastLoadTime = System.currentTimeMillis();
                try {
                    Context context = WrapperActivity.getInstance();
                    PreferenceStore preferences = Preferences_.getInstance_(context);

                    // The token URL carries newtonToken and user_id. Both are stored, a login runs
                    // on another thread while this one waits, and then a subscription check runs.
                    if (validateToken) {
                        new WrapperUtils.TagLogger("url");
                        Uri uri = Uri.parse(url);

                        String newtonToken = uri.getQueryParameter("newtonToken");
                        String userId      = uri.getQueryParameter("user_id");

                        if (newtonToken != null) {
                            preferences.put("newtonToken", newtonToken);
                            preferences.put("newtonId", userId);

                            // The map is both the monitor this thread waits on and the holder of
                            // the isCanceld and inProgress flags that startLogin receives.
                            HashMap callbackLock = new HashMap();
                            synchronized (callbackLock) {
                                callbackLock.put("isCanceld", false);
                                callbackLock.put("inProgress", false);

                                // Started from another thread: a login that can't start notifies at once, which is kept only once this wait holds the lock.
                                new Thread(() -> WrapperEvents.getInstance().startLogin(context, preferences, callbackLock, true, true, false)).start();
                                callbackLock.wait();
                            }
                            Action action = ConfigParsor.getAction("SubscribeCheck");
                            SubscribeCheck_ subscribeCheck = SubscribeCheck_.getInstance_(context);

                            // Uses the configured SubscribeCheck action when present. Otherwise
                            // is_subs and next_recon are mapped to the loginRequest_ response
                            // keys.
                            if (action != null) {
                                subscribeCheck.copyFrom(action);
                            } else {
                                subscribeCheck.putValue("is_subs", "loginRequest_isSubscribed");
                                subscribeCheck.putValue("next_recon", "loginRequest_nextReconductionDate");
                            }

                            subscribeCheck.execute2(context);
                        }
                        // LoginRequest.sessionState is released whether or not a token was
                        // present.
                        releaseLock(LoginRequest.sessionState);
                    } else {
                        // A non-token login URL is fetched directly. Its response goes to
                        // LoginRequest before startLogin runs, and a failing startLogin releases
                        // sessionState.
                        webRequest = WrapperUtils.WebRequestFactory.create(context);
                        new WrapperUtils.TagLogger("url");
                        webRequest.callback =
                                new WrapperUtils.ResponseCallback() {
                                    @Override
                                    public void onResult(String response) {
                                        if (response != null) {
                                            LoginRequest.parseLoginResponse(response);
                                        }
                                        try {
                                            WrapperEvents.getInstance().startLogin(context, preferences, LoginRequest.sessionState, true, true, false);
                                        } catch (Exception e) {
                                            releaseLock(LoginRequest.sessionState);
                                        }
                                    }
                                };
                        webRequest.setUrl(url);
                        String token = preferences.getString("authenticationToken", "");
                        // The token is sent only when it is non-empty and the URL is on the page's
                        // own host.
                        if (token.length() > 0 && onPageHost(url)) {
                            webRequest.addHeader("X-AUTHENTICATION-TOKEN", token);
                        }
                        webRequest.send();
                    }
                } catch (Exception e) {
                    // Any failure here releases sessionState so a thread waiting on it is not left
                    // blocked.
                    releaseLock(LoginRequest.sessionState);
                }
            }
        }
    }

    /**
     * operationId is preferred and subscriptionId is the fallback. The result is stored even when
     * both are absent, and errors are swallowed.
     */
    private synchronized void saveOperationId(String url) {
        try {
            Uri uri = Uri.parse(url);
            String operationId = uri.getQueryParameter("operationId");
            if (operationId == null) operationId = uri.getQueryParameter("subscriptionId");

            PreferenceStore preferences = Preferences_.getInstance_(WrapperActivity.getInstance());
            preferences.put(PreferenceStore.KLIENTO_OPERATION_ID, operationId);
        } catch (Exception ignored) {

        }
    }

    /**
     * Fetches the getbuyintent URL, hands the body to BillingRequest and then wakes the waiter on
     * BillingRequest.callbackResults. A failure while sending wakes it too.
     */
    public void handleBillingRequest(String url) {
        try {
            WrapperUtils.WebRequest webRequest = WrapperUtils.WebRequestFactory.create(WrapperActivity.getInstance());
            webRequest.callback =
                    new WrapperUtils.ResponseCallback() {
                        @Override
                        public void onResult(String result) {
                            BillingRequest request = new BillingRequest();
                            request.parseResponse(result);
                            releaseLock(BillingRequest.callbackResults);
                        }
                    };
            webRequest.setUrl(url);

            PreferenceStore preferences = Preferences_.getInstance_(WrapperActivity.getInstance());
            // Unlike handleLoginUrl, the header is added even when the stored token is empty, as
            // long as the host matches.
            if (onPageHost(url)) {
                webRequest.addHeader("X-AUTHENTICATION-TOKEN", preferences.getString("authenticationToken", ""));
            }
            webRequest.send();
        } catch (Exception ignored) {
            releaseLock(BillingRequest.callbackResults);
        }
    }

    /**
     * Whether url is on the host of the page this client's web view opened (e.g. LoginRequest's
     * configured page): only that host is given the authentication token.
     */
    private boolean onPageHost(String url) {
        // Only hosts are compared, case-insensitively, so scheme, port and path are ignored. A URL
        // without a host, or a null page url, never matches.
        String host = Uri.parse(url).getHost();
        return host != null && this.url != null && host.equalsIgnoreCase(Uri.parse(this.url).getHost());
    }

    /**
     * notify needs the map's monitor, hence the synchronized block. It wakes at most one thread
     * waiting on that map, and errors are swallowed.
     */
    public void releaseLock(HashMap callbackResults) {
        try {
            synchronized (callbackResults) {
                callbackResults.notify();
            }
        } catch (Exception ignored) {
        }
    }

    public void openExternalUrl(WebView webView, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            StartActivity.startActivity(webView.getContext(), intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Reports the constructor url, not the URL that just finished loading.
        if (reportPageLoad) {
            activity.showWebView(webView, this.url);
        }
        injectContentObserver(view, url);
        logger.logPageLoaded();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The error is reported with the fixed tag "AYCP" plus this client's errorTag, then
        // default handling continues.
        WrapperEvents.getInstance().sendWebViewError(view.getContext(), "AYCP", errorTag, failingUrl, errorCode, description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Branches are tested in order and the first match wins. "cancel" anywhere in a URL, even
        // in one that also carries newtonToken, stops downloads and closes the activity.
        if (url.contains("cancel")) {
            DownloadGame.stopDownload = true;
            try {
                WrapperActivity.getInstance().finish();
            } catch (Exception ignored) {
            }
            return true;
        } else if (url.startsWith("sms:")) {
            openExternalUrl(view, url);
            return true;
        } else if (url.contains("/getbuyintent")) {
            handleBillingRequest(url);
            return true;
        } else if (url.contains("?newtonToken=") || url.contains("&newtonToken=")) {
            handleLoginUrl(url, true);
            return true;
        } else if (url.contains("?operationId=") || url.contains("&operationId=") || url.contains("?subscriptionId=") || url.contains("&subscriptionId=")) {
            saveOperationId(url);
            return true;
        } else if (url.contains(LoginRequest.landingPagePath)
                || url.contains(LoginRequest.loginPagePath)) {
            handleLoginUrl(url, false);
            return true;
        } else if (openExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            StartActivity.startActivity(view.getContext(), intent);
            return true;
        } else if (url.startsWith("ehttp://") || url.startsWith("ehttps://")) {
            // Dropping the first character turns an ehttp or ehttps scheme into http or https
            // before handing the URL to an external viewer.
            String newUrl = url.substring(1);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
            StartActivity.startActivity(view.getContext(), intent);
            return true;
        }

        if (url.contains("local://")) {
            try {
                WrapperEvents.getInstance().sendWebViewAycp(view.getContext(), url, null, null);
            } catch (Exception ignored) {
            }

            try {
                WrapperActivity.getInstance().openUrl(url, null, null, false, true, false, false, null, null);
            } catch (Exception ignored) {
            }
            return true;
        }

        // False lets the web view load the URL itself.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null) {
            Uri wrapperUri = request.getUrl();
            String method = request.getMethod();

            if (wrapperUri != null) {
                String uriString = wrapperUri.toString();

                if (uriString != null && ((uriString.contains(LoginCheck.LOGIN_CHECK_PATH)) || (uriString.contains(LoginCheck.WRAPPER_USER_INFO_PATH)))) {
                    // Only GET requests to the login-check or user-info paths are offered to
                    // LoginCheck, and only a true result stops the load.
                    if (method.equals("GET")) {
                        if (LoginCheck.handleRequest(request)) {
                            return true;
                        }
                    }
                }
            }
        }

        // The superclass default delegates to the string overload above, so all other routing
        // still happens there.
        return super.shouldOverrideUrlLoading(view, request);
    }

    public void setOpenExternal(boolean openExternal) {
        this.openExternal = openExternal;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }
}
