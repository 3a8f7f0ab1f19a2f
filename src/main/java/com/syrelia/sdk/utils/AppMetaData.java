/*
 * Reads a string meta-data value from the host app's manifest. It gives "" when there is no
 * meta-data bundle or the lookup throws, and null when the key is absent.
 */
package com.syrelia.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppMetaData {

    public static String getMetaData(Context context, String name) {
        String value = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo.metaData) {
                value = appInfo.metaData.getString(name);
            }
        } catch (Exception e) {
        }
        return value;
    }
}
