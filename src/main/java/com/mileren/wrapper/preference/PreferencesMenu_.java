/*
 * Shows an activity listing every stored preference except time stamps, sorted by key. Tapping a
 * line opens a dialog, and its OK button stores the typed text through the shared PreferenceStore
 * and redraws the list. IntentBuilder_ starts the activity from any thread, for a result when an
 * activity is at hand. onDestroy wakes a thread waiting on ChoosePreference_ when no activity
 * asked for a result.
 */
package com.mileren.wrapper.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.action.ChoosePreference_;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the stored preferences ("key = value"); choosing one lets the user type a new value,
 * which is stored as text. Closing the menu returns RESULT_OK to the activity that opened it, whose
 * onActivityResult (request code 1) wakes ChoosePreference.
 */
public class PreferencesMenu_ extends Activity {

    private ListView list;
    /**
     * Keys in the order shown, so a tapped position maps back to its key; refresh rebuilds this
     * list together with the lines.
     */
    private final ArrayList<String> keys = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Preferences");
        list = new ListView(this);
        setContentView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes keys, which refresh keeps in step with the adapter's lines.
                edit(keys.get(position));
            }
        });
        // Set at creation, so the caller receives RESULT_OK however the activity is closed.
        setResult(RESULT_OK);
        refresh();
    }

    private void refresh() {
        // The TreeMap sorts entries by key. The file is read directly, so raw stored values are
        // shown, e.g. a long as 42.
        Map<String, ?> all = new TreeMap<String, Object>(
                getSharedPreferences(PreferenceStore.NAME, MODE_PRIVATE).getAll());
        keys.clear();
        ArrayList<String> lines = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Stamps are hidden so that each preference appears once.
            if (entry.getKey().endsWith(PreferenceStore.LAST_MODIFICATION_SUFFIX)) {
                continue;
            }
            keys.add(entry.getKey());
            lines.add(entry.getKey() + " = " + entry.getValue());
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    private void edit(final String key) {
        final PreferenceStore preferences = Preferences_.getInstance_(this);
        final EditText input = new EditText(this);
        // Prefills the field with the current value as text, or with empty text when the key is
        // missing.
        input.setText(preferences.getString(key, ""));
        new AlertDialog.Builder(this)
                .setTitle(key)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is always stored as a String, which stamps the key and
                        // notifies listeners; a former long or boolean is then read back through
                        // the store's conversions.
                        preferences.put(key, input.getText().toString());
                        // Redraws so the new value appears at once.
                        refresh();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Opened without a calling activity, there is no onActivityResult: wake ChoosePreference here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, as on a configuration
        // change. getCallingActivity is null when the activity was not started with
        // startActivityForResult.
        if (isFinishing() && getCallingActivity() == null) {
            ChoosePreference_ choosePreference = ChoosePreference_.getInstance_(this);
            // notify requires holding the monitor of the same object the waiting thread waits on.
            synchronized (choosePreference) {
                choosePreference.notify();
            }
        }
    }

    public static IntentBuilder_ from(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private final Context context;
        private final Intent intent;

        public IntentBuilder_(Context context) {
            this.context = context;
            this.intent = new Intent(context, PreferencesMenu_.class);
        }

        /**
         * From an activity (the given context, else the running wrapper activity) the menu is
         * started for a result with requestCode; otherwise as a new task. Runs on the main thread.
         */
        public void show(final int requestCode) {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                try {
                    // Any failure to get the running activity falls back to starting the menu as a
                    // new task.
                    activity = WrapperActivity.getInstance();
                } catch (Exception e) {
                    activity = null;
                }
            }
            final Activity caller = activity;
            Runnable start = new Runnable() {
                @Override
                public void run() {
                    if (caller != null) {
                        caller.startActivityForResult(intent, requestCode);
                    } else {
                        // Starting an activity from a context that is not an activity requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            };
            // Runs the start at once on the main thread; from any other thread it is posted to the
            // main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                start.run();
            } else {
                new Handler(Looper.getMainLooper()).post(start);
            }
        }
    }
}
