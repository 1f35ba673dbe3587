/*
 * Keeps a static, process-wide list of listeners. register and unregister change the list under
 * its lock, and notifyListeners calls each listener with a stored key and value.
 */
package com.mileren.wrapper.preference;

import java.util.ArrayList;

/**
 * Listeners waiting for a preference to be stored. PreferenceStore.put(String, String) calls
 * notifyListeners with the key and its new value.
 */
public class OperationRegistry {

    public interface OperationListener {
        void onOperationEvent(String key, String value);
    }

    private static final ArrayList<OperationListener> listeners = new ArrayList<OperationListener>();

    public static void register(OperationListener listener) {
        synchronized (listeners) {
            // Registering the same listener twice keeps a single entry, so that listener is called
            // once per notification.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void unregister(OperationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Works on a copy, so a listener may unregister itself from its callback.
     */
    public static void notifyListeners(String key, String value) {
        ArrayList<OperationListener> copy;
        synchronized (listeners) {
            // Returns early, so the common case with no listeners skips making the copy.
            if (listeners.isEmpty()) {
                return;
            }
            copy = new ArrayList<OperationListener>(listeners);
        }
        // Listeners run outside the lock, so a slow listener does not block register or unregister
        // on other threads; a listener added during this loop is first called on the next
        // notification.
        for (OperationListener listener : copy) {
            listener.onOperationEvent(key, value);
        }
    }
}
