package com.mileren.wrapper;

import android.app.Activity;

/**
 * A wrapper activity known only by its name (Utils' list of wrapper activities).
 */
public class DownloadObbActivity_ extends Activity {
}
