/*
 * Looks up the display label and versionName of the calling app, or of a named package, through
 * PackageManager; ConfigInitializer sends the version name in its init form. Both lookups return
 * null for an empty package name or a package that is not installed.
 */
package com.syrelia.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageInfoUtils {

    public static String getAppName(Context aContext) {
        return getAppName(aContext, aContext.getPackageName());
    }

    public static String getVersionName(Context aContext) {
        return getVersionName(aContext, aContext.getPackageName());
    }

    public static String getAppName(Context aContext, String aPackageName) {
        if (TextUtils.isEmpty(aPackageName)) {
            return null;
        }

        try {
            final PackageManager PM = aContext.getPackageManager();
            PackageInfo lPI = PM.getPackageInfo(aPackageName, 0);
            // loadLabel resolves the application label through PackageManager, and toString turns
            // the CharSequence into a String.
            return lPI != null ? lPI.applicationInfo.loadLabel(PM).toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionName(Context aContext, String aPackageName) {
        if (TextUtils.isEmpty(aPackageName)) {
            return null;
        }

        try {
            PackageInfo lPI = aContext.getPackageManager().getPackageInfo(aPackageName, 0);
            // versionName is null when the package's manifest sets no version name.
            return lPI != null ? lPI.versionName : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
