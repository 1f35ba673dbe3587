/*
 * Matches the current network type against a configured list. evaluate takes the override from
 * MainApplication, or else asks connectedType. connectedType maps the Android connection type to a
 * label such as "WIFI", "VPN" or "4G", passing mobile data through mobileGeneration to get its
 * generation from the telephony subtype. The label is then compared, ignoring case, with each
 * entry of "wrapper-network".
 */
package com.mileren.wrapper.condition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.mileren.wrapper.MainApplication;

import java.util.List;

/**
 * Holds when the connected network's type is one of "wrapper-network" (2G, 3G, 4G, 5G, WIFI,
 * VPN). MainApplication.OVERRIDE_NETWORK_CONNECTED, when set, is the connected type's name; any
 * name that is not listed means not connected.
 */
public class Network extends Condition {

    @Override
    public boolean evaluate(Context context) throws Exception {
        // The override is read on every call and wins over the real state: any non-null value
        // means ConnectivityManager is never asked.
        String type = MainApplication.OVERRIDE_NETWORK_CONNECTED;
        if (type == null) {
            type = connectedType(context);
        }
        if (type == null) {
            return false;
        }
        // A missing parameter gives an empty list, so the condition then never holds.
        List<String> types = getStringListParameter("wrapper-network");
        for (String allowed : types) {
            if (type.equalsIgnoreCase(allowed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type of the active connected network, or null when none is connected.
     */
    @SuppressWarnings("deprecation")
    static String connectedType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as not connected.
            if (info == null || !info.isConnected()) {
                return null;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                // Ethernet is reported as "WIFI", so a list with "WIFI" also accepts wired
                // connections.
                case ConnectivityManager.TYPE_ETHERNET:
                    return "WIFI";
                case ConnectivityManager.TYPE_VPN:
                    return "VPN";
                case ConnectivityManager.TYPE_MOBILE:
                    return mobileGeneration(info.getSubtype());
                // Other connection types give null, which evaluate treats as not connected.
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example: NETWORK_TYPE_HSPAP gives "3G"; an unknown subtype gives "MOBILE", which matches
     * only a list that contains "MOBILE".
     */
    private static String mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE as "4G".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                // A mobile connection of unknown generation.
                return "MOBILE";
        }
    }

}
