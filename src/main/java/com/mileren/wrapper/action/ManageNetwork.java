/*
 * Keeps at most one pending cellular network request and a flag saying whether the process was
 * bound; both are static and guarded by the class lock. forceMobileNetwork binds to a cellular
 * network found now, or registers a callback that binds later. revertAll unregisters every
 * callback, unbinds if needed and clears both fields, so a later force starts from scratch.
 */
package com.mileren.wrapper.action;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.ArrayList;

/**
 * Puts the web-service calls on the mobile network when the "WebServiceForceHipriNetwork"
 * preference asks for it (the operator identifies the subscriber only on its own network), and
 * undoes it. Best effort: any refusal of the system leaves the default network in use.
 */
public class ManageNetwork {

    /**
     * Callbacks registered and not yet unregistered; while it is non-empty a request is pending
     * and no second one is made.
     */
    private static final ArrayList<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<ConnectivityManager.NetworkCallback>();
    /**
     * True once any bind succeeded; revertAll resets the binding only when it is set.
     */
    private static boolean bound = false;

    /**
     * Binds the process to a connected cellular network when there is one; otherwise asks the
     * system for one, and binds as soon as it is available.
     */
    public static synchronized void forceMobileNetwork(Context context) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                // The first network with cellular transport in getAllNetworks order is used,
                // whether or not a request is pending.
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // OR-ing keeps bound true when an earlier bind succeeded and this one fails.
                    bound = cm.bindProcessToNetwork(network) || bound;
                    return;
                }
            }
            if (!callbacks.isEmpty()) {
                return; // already asked
            }
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build();
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Uses the same class lock as the static synchronized methods, so this runs
                    // only after forceMobileNetwork has added the callback. The contains check
                    // skips a callback that revertAll has already cleared.
                    synchronized (ManageNetwork.class) {
                        if (callbacks.contains(this)) {
                            bound = cm.bindProcessToNetwork(network) || bound;
                        }
                    }
                }
            };
            cm.requestNetwork(request, callback);
            callbacks.add(callback);
        } catch (Exception e) {
            // no permission or no such network: the default one is used
        }
    }

    /**
     * Releases the requested mobile network and gives the process back its default network.
     */
    public static synchronized void revertAll(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            for (ConnectivityManager.NetworkCallback callback : callbacks) {
                try {
                    cm.unregisterNetworkCallback(callback);
                } catch (Exception ignore) {
                }
            }
            if (bound) {
                cm.bindProcessToNetwork(null);
            }
        } catch (Exception e) {
        } finally {
            callbacks.clear();
            bound = false;
        }
    }
}
