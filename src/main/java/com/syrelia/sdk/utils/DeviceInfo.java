/*
 * Small device lookups: a string resource by name, the Android ID, and a VPN check based on
 * network interface names.
 */
package com.syrelia.sdk.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceInfo {
    public static String logTag = "b";

    public static String getStringResource(Context aFrom, String aResourceName) {
        int ID = aFrom.getResources().getIdentifier(aResourceName, "string", aFrom.getPackageName());
        // getIdentifier returns 0 when no string resource has that name; otherwise the result is
        // trimmed.
        if (ID == 0) {
            Log.w(logTag, " Not found string resource " + aResourceName);
            return null;
        }

        String result = aFrom.getResources().getString(ID);
        return result != null ? result.trim() : result;
    }

    public static String getAndroidId(Context context) {
        // Stays "" if the settings lookup throws.
        String android_id = "";
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("ANDROID_ID", android_id + " ");
        } catch (Exception e) {
        }

        return android_id;
    }

    // vpnConnected
    public static boolean isVpnConnected() {
        List<String> interfaceList = new ArrayList<>();
        try {
            // getNetworkInterfaces may return null, which makes Collections.list throw. Any
            // failure leaves the list empty, so the check returns false.
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaceList) {
                if (networkInterface.isUp()) {
                    interfaceList.add(networkInterface.getName());
                }
            }
        } catch (Exception e) {
            Logger.warn("VPN CHECK", "isVpnUsing Network List didn't received");
        }
        // Only interfaces that are up count. For example, an up interface named "tun0" or "ppp0"
        // gives true, while "wlan0" alone gives false.
        return interfaceList.contains("tun0") || interfaceList.contains("ppp0");
    }

}
