/*
 * Sleeps a random time between "min" (default 0) and "max" seconds, both doubles, counted in 250
 * ms steps. When "active" is true, steps only count while the game is marked running.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.MainApplication;
import com.google.gson.internal.LinkedTreeMap;

import java.security.SecureRandom;

public class SleepRnd extends Action {

  @Override
  public boolean execute2(Context context) throws Exception {
    double min = 0;
    try {
      min = (Double) ((LinkedTreeMap) getParams()).get("min");
    } catch (Exception e) {
    }
    double max;
    boolean inactive = true;
    try {
      max = (Double) ((LinkedTreeMap) getParams()).get("max");
    } catch (Exception e) {
      throw new Exception("'max' value must be provided (double)");
    }
    try {
      inactive = !(Boolean) ((LinkedTreeMap) getParams()).get("active");
    } catch (Exception e) {
    }
    // For example, min 2, max 4 and a random value of 0.5 give 3000 ms, which is 12 steps; any
    // remainder under 250 ms is dropped.
    long sleeptime = (long) (1000 * (min + (max - min) * (new SecureRandom())
      .nextDouble()));
    for (int i = 0; i < sleeptime / 250; ) {
      Thread.sleep(250);
      // in active mode, time only counts while the game is running
      if (!inactive && !MainApplication.isGameRunning)
      	continue;
      i++;
    }
    return true;
  }

}
