package com.mileren.wrapper.preference;

import android.app.Activity;

/**
 * Only its class name is used, in the list of the wrapper's own activities (Utils).
 */
public class PreferenceHelper extends Activity {
}
