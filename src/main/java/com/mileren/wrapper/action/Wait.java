/*
 * Blocks the caller on a named lock object, which is created on first use under the static locks
 * map. Another thread must notify that same object to release the caller.
 */
package com.mileren.wrapper.action;

import android.content.Context;

import java.util.HashMap;

public class Wait extends Action {

	@Override
	public boolean execute2(Context context) throws Exception {
		Boolean lock = null;
		synchronized(locks) {
			String name = getStringOrDefault("name", Wait.class.getName()+".defaultLock");
			lock = locks.get(name);
			if (lock == null) {
				lock = new Boolean(true);
				locks.put(name, lock);
			}
		}
		if (lock) {
			synchronized(lock) {
				lock.wait();
			}
		}
		return true;
	}

	public static HashMap<String, Boolean> locks = new HashMap<String, Boolean>();

}
