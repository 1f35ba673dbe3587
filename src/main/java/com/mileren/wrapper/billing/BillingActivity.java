package com.mileren.wrapper.billing;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.WrapperWebViewClient;
import com.mileren.wrapper.action.ws.BillingRequest;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;
import com.mileren.wrapper.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The purchase screen the game starts to buy a SKU. Extras: "sku", "type" ("inapp" by default),
 * "packageName" (this app's by default), "developerPayload", and "WSURL" for an external billing
 * service (BillingRequestExternal) instead of the configured getBuyIntent action. The purchase
 * runs on a background thread through GenericBillingService; the operator's billing page, when
 * the billing method has one, is shown here (loadWebView), and its "/getbuyintent" link is
 * handled by WrapperWebViewClient.handleBillingRequest. The result comes back to the game as this
 * activity's result (see buyActionCallback).
 */
public class BillingActivity extends BillingState {

    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String EXTRA_WSURL = "WSURL";

    /**
     * Created when the first page is shown and reused for later pages; while it is null, the back
     * key falls through to the default close.
     */
    private WebView webView;
    /**
     * Set for each page from loadWebView's canGoBack; it decides whether the back key moves back
     * in the page history or cancels the purchase.
     */
    private boolean webViewCanGoBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        sku = request.getStringExtra(EXTRA_SKU);
        type = request.getStringExtra(EXTRA_TYPE);
        if (type == null || type.length() == 0) {
            type = "inapp";
        }
        packageName = request.getStringExtra(EXTRA_PACKAGE_NAME);
        if (packageName == null || packageName.length() == 0) {
            packageName = getPackageName();
        }
        developerPayload = request.getStringExtra(EXTRA_DEVELOPER_PAYLOAD);
        // The result of an earlier purchase is static state, so it is dropped here;
        // buyActionCallback creates a new Intent if the service leaves this null.
        intent = null;
        billingWithVisibleActivityInProgress = true;
        // No result of an earlier billing page may count for this purchase.
        synchronized (BillingRequest.callbackResults) {
            BillingRequest.callbackResults.clear();
        }

        // Read before the thread starts and captured as final for the runnable; null selects the
        // configured buy path.
        final String wsUrl = request.getStringExtra(EXTRA_WSURL);
        // The cast holds because BillingFactory.create always returns a GenericBillingService.
        final GenericBillingService service = (GenericBillingService) BillingFactory.create(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (wsUrl != null) {
                        service.requestExternalBilling(BillingActivity.this, wsUrl);
                    } else {
                        service.buy(BillingActivity.this);
                    }
                } catch (Exception e) {
                    // A failure past the service's own handling still ends the purchase, with the
                    // code already set or the default error code.
                    buyActionCallback();
                }
            }
        }, "billing").start();
    }

    /**
     * Shows a page of the purchase (the operator's billing page) in this screen. Called by the
     * WebView action from any thread. variables are preference keys whose values replace
     * "$key$" in a local page; name becomes the screen's title. isShortUrl is not used here.
     */
    public void loadWebView(final String url, boolean isShortUrl, final ArrayList<String> variables,
                            final boolean canGoBack, final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPage(url, variables, canGoBack, name);
            }
        });
    }

    private void showPage(String url, ArrayList<String> variables, boolean canGoBack, String name) {
        if (webView == null) {
            webView = new WebView(this);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            setContentView(webView);
        }
        webViewCanGoBack = canGoBack;
        if (name != null) {
            setTitle(name);
        }
        String pageUrl = WrapperActivity.resolveUrl(this, url).replace(
                "local://", "file://" + getFilesDir().getAbsolutePath() + "/resources/");
        // A new client for each page, so its URL matches the page now shown.
        webView.setWebViewClient(new BillingWebViewClient(webView, pageUrl));

        String content = null;
        // Substitution needs the raw text, so only local files with variables are read; any other
        // page, or a failed read, is loaded with loadUrl.
        if (variables != null && variables.size() > 0 && pageUrl.startsWith("file://")) {
            content = readLocalPage(pageUrl);
        }
        if (content == null) {
            webView.loadUrl(pageUrl);
        } else {
            PreferenceStore preferences = Preferences_.getInstance_(this);
            for (String key : variables) {
                // Example: with variables ["msisdn"], every "$msisdn$" in the page becomes the
                // stored value; a key with no stored value becomes the empty string.
                content = content.replace("$" + key + "$", preferences.getString(key, ""));
            }
            // The page URL is kept as the base, so the page's relative links and files still
            // resolve.
            webView.loadDataWithBaseURL(pageUrl, content, "text/html", "utf-8", null);
        }
    }

    /**
     * Asset URLs are opened from the app's assets and other file URLs from the file system; any
     * failure returns null, and the caller then loads the URL directly.
     */
    private String readLocalPage(String pageUrl) {
        try {
            InputStream stream;
            if (pageUrl.startsWith("file:///android_asset/")) {
                stream = getAssets().open(pageUrl.substring("file:///android_asset/".length()));
            } else {
                stream = new java.io.FileInputStream(pageUrl.substring("file://".length()));
            }
            try {
                return Utils.readStream(stream);
            } finally {
                // Closed in finally, so the stream is released even when reading fails.
                stream.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Leaving the billing page cancels it: the waiting BillingRequest ends as cancelled, with the
     * "user canceled" code 1 (the code BillingRequest stores for a cancel).
     */
    @SuppressWarnings("unchecked")
    private void cancelPage() {
        synchronized (BillingRequest.callbackResults) {
            BillingRequest.callbackResults.put("isCanceld", true);
            BillingRequest.callbackResults.put("responseCode", 1);
            // notify is called while holding the map's lock and wakes one thread waiting on
            // callbackResults, the BillingRequest blocked until the page answers.
            BillingRequest.callbackResults.notify();
        }
    }

    @Override
    public void onBackPressed() {
        // While a page is shown, the back key never closes the screen directly: it either goes
        // back in the page history or cancels, and the screen then closes through the service's
        // result.
        if (webView != null) {
            if (webViewCanGoBack && webView.canGoBack()) {
                webView.goBack();
            } else {
                cancelPage();
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * The wrapper's page handling, with the page's cancel link closing the purchase instead of
     * the wrapper.
     */
    private class BillingWebViewClient extends WrapperWebViewClient {

        BillingWebViewClient(WebView webView, String url) {
            super(null, webView, url, "billing", false, false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Tested before the cancel rule, so a buy link whose URL also contains "cancel" still
            // reaches the billing request.
            if (url.contains("/getbuyintent")) {
                handleBillingRequest(url);
                return true;
            }
            // Any URL that contains "cancel" anywhere counts, not only a link with an exact path.
            if (url.contains("cancel")) {
                cancelPage();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
