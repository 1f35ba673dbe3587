/*
 * Holds wrapper configuration values, read once into static fields when the class initializes, and
 * per-instance package name and version details from the package manager.
 */
package com.mileren.wrapper.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import helpers.WrapperConfig;

public class WrapperInfo {

    public static String VersionWrapper;
    public static String WrapperIdUniq;
    public static String WrapperIdLot;
    public static String WrapperDownloadObb;
    public static String WrapperIdChain;

    public String VersionProvider;
    public int VersionCode;
    public String PackageName;

    static {
        // Runs once when the class initializes, so later configuration changes are not seen.
        VersionWrapper = WrapperConfig.read(WrapperConfig.VERSION_WRAPPER);
        WrapperIdUniq = WrapperConfig.read(WrapperConfig.ID_UNIQ);
        WrapperIdChain = WrapperConfig.read(WrapperConfig.ID_CHAIN);
        WrapperIdLot = WrapperConfig.read(WrapperConfig.ID_LOT);
        WrapperDownloadObb = WrapperConfig.read(WrapperConfig.DOWNLOAD_OBB);
    }

    /**
     * A lookup failure leaves fields at defaults, null strings and version code 0; a missing
     * version name becomes "1.0".
     */
    public WrapperInfo(Context context) {
        try {
            PackageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(PackageName, 0);
            VersionProvider = pInfo.versionName;
            if (VersionProvider == null) {
                VersionProvider = "1.0";
            }
            VersionCode = pInfo.versionCode;
        } catch (Exception e) {
        }
    }

    public static boolean hasDownloadObb() {
        // Exact, case-sensitive match, so "TRUE" counts as false.
        return WrapperDownloadObb.equals("true");
    }

}
