/*
 * Static lookups of app values from the Context and device values from android.os.Build. The
 * Context methods need a valid Context; the Build methods need none and read fixed system fields.
 */
package com.nordaza.tagmanager.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The platform values behind the built-in constants.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's version code, or 0 when the package is not found.
     */
    public static int getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details; only versionCode is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("getAppVersion package not found " + e);
            return 0;
        }
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDevicePlatform() {
        // A fixed string, whatever the device reports.
        return "Android";
    }

    public static int getSdkVersion() {
        // The platform's API level, for example 28 on Android 9.
        return Build.VERSION.SDK_INT;
    }
}
