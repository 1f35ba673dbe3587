/*
 * Blocks a workflow thread while an APK installs. execute2 reads the stored path, checks that the
 * file exists and hands it to WrapperActivity.installFile. It then waits on its own monitor until
 * waiting is cleared and notify is called on getInstance().
 */
package com.mileren.wrapper.action;

import android.content.Context;

import com.mileren.wrapper.WrapperActivity;
import com.mileren.wrapper.preference.PreferenceNotFoundException;
import com.mileren.wrapper.preference.PreferenceStore;
import com.mileren.wrapper.preference.Preferences_;

import java.io.File;

/**
 * Installs the APK that DownloadGame stored under "wrapper-download-file" through the system
 * installer, then waits until the wrapper resumes (WrapperActivity.onResume clears waiting and
 * notifies getInstance()).
 */
public class InstallGame extends Action {

	public static boolean waiting = false;
	private static InstallGame instance;

	public InstallGame() {
		instance = this;
	}

	public static InstallGame getInstance() {
		return instance;
	}

	@Override
	public boolean execute2(Context context) throws Exception {
		PreferenceStore preferences = Preferences_.getInstance_(context);
		String path;
		try {
			path = preferences.getString("wrapper-download-file");
		} catch (PreferenceNotFoundException e) {
			return false;
		}
		// A missing key, a null path or a deleted file fails the action without starting the
		// installer.
		if (path == null || !new File(path).exists()) {
			return false;
		}
		WrapperActivity wrapperActivity = WrapperActivity.getInstance();
		// Set before the installer shows, so the resume that follows it is not missed.
		instance = this;
		waiting = true;
		wrapperActivity.installFile(new File(path));
		// waiting is tested under the monitor, so a clear and notify that come before wait is
		// reached are still seen through the flag.
		synchronized (this) {
			while (waiting) {
				wait();
			}
		}
		return true;
	}
}
