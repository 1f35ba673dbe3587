/*
 * Launches the game and waits for the player to come back. run finds the game activity, sets the
 * static running flags and start time, sends the game-start event and starts the activity.
 * execute2 calls run and blocks on this instance until gameRunning is cleared and notify is
 * called. It then clears isGameRunning and sends the game-end event.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mileren.wrapper.MainApplication;
import com.mileren.wrapper.StartActivity;
import com.mileren.wrapper.WrapperEvents;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.util.Utils;

import java.util.Date;

/**
 * Launches the hosted game: the manifest's activity that is not a wrapper activity. execute2 then
 * waits until the wrapper resumes (WrapperActivity.notifyGameThread clears gameRunning and
 * notifies getInstance()), so the flow goes on after the player comes back.
 */
public class RunApk extends Action {

	/**
	 * Must be cleared before notify is called on getInstance(), otherwise the loop waits again.
	 */
	public static boolean gameRunning = false;
	// Set by WrapperActivity when it is recreated by a kill/restart instead of a game return.
	public static boolean restarted = false;
	/**
	 * Epoch milliseconds of the last game start, also copied to
	 * MainApplication.gameScreenSessionStart.
	 */
	public static long startTime = 0;

	private static final String WRAPPER_PACKAGE = "com.mileren.wrapper.";
	private static RunApk instance;
	/**
	 * Set by RunApk_ after construction; used only for the start and end events.
	 */
	PreferenceStore preferences;

	public RunApk(Context context) {
		instance = this;
	}

	public static RunApk getInstance() {
		return instance;
	}

	/**
	 * Starts the game and returns at once (startApkFirst calls this before the workflow runs).
	 */
	public void run(Context context) throws Exception {
		String activityName = findGameActivity(context);
		if (activityName == null) {
			// Thrown before any flag is set, so a missing game leaves the wrapper's state
			// unchanged.
			throw new Exception("No game activity declared in the manifest");
		}
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), activityName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This instance is the monitor WrapperActivity notifies; the flag and start time are set
		// before the game shows so onResume sees them.
		instance = this;
		startTime = new Date().getTime();
		MainApplication.gameScreenSessionStart = startTime;
		MainApplication.isGameRunning = true;
		gameRunning = true;
		WrapperEvents.getInstance().sendGameStart(context, preferences);
		StartActivity.startActivity(context, intent);
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		run(context);
		// gameRunning is tested under the monitor, so a clear and notify that happen before wait
		// is reached still end the loop.
		synchronized (this) {
			while (gameRunning) {
				wait();
			}
		}
		MainApplication.isGameRunning = false;
		// The wrapper cannot tell which screen of the game was left, so the last screen is unknown.
		WrapperEvents.getInstance().sendGameEnd(context, preferences, null);
		return true;
	}

	/**
	 * The first activity of this package that is neither a wrapper activity nor one of the
	 * wrapper's own classes (com.mileren.wrapper.*), in manifest order.
	 */
	private static String findGameActivity(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		if (packageInfo.activities == null) {
			return null;
		}
		for (ActivityInfo activityInfo : packageInfo.activities) {
			// e.g. an activity named a.b.GameActivity is picked, while com.mileren.wrapper.Foo is
			// skipped by the prefix.
			if (!Utils.isWrapperActivityName(activityInfo.name) && !activityInfo.name.startsWith(WRAPPER_PACKAGE)) {
				return activityInfo.name;
			}
		}
		return null;
	}
}
