/*
 * Starts with URL, campaign and notification extras and shows no UI: it first logs in from stored
 * ids, then opens the URL in an external viewer when one is given. It then reports a
 * push-notification click carrying all three extras and finishes at once.
 */
package com.mileren.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mileren.wrapper.preference.PreferenceStore;

public class StartBrowserActivity extends Activity {
    PreferenceStore preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WrapperLog.log("initialize_app from StartBrowserActivity");
        WrapperEvents.getInstance().loginFromStoredIds(getApplicationContext(), preferences, false);

        String url = getIntent().getStringExtra(WrapperUtils.PreferenceSaver.EXTRA_URL);
        String campaign = getIntent().getStringExtra(WrapperUtils.PreferenceSaver.EXTRA_CAMPAIGN);
        String notification = getIntent().getStringExtra(WrapperUtils.PreferenceSaver.EXTRA_NOTIFICATION);

        // A null or empty URL opens nothing, but the click is still reported below with that URL.
        if (url != null && url.length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            StartActivity.startActivity(this, browserIntent);
        }

        WrapperEvents.getInstance().sendPushNotif("OpenUrl", "CLICK", campaign, notification, url);
        finish();
    }
}
