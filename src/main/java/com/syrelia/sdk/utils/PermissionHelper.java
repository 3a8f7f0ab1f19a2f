package com.syrelia.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for runtime permissions and keeps the callback until the activity passes the answer on
 * through onRequestPermissionsResult.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();

        void onDenied(String[] deniedPermissions, boolean isPermanentlyDenied);
    }

    private static final Map<Integer, PermissionCallback> callbacks = new HashMap<Integer, PermissionCallback>();

    /**
     * Calls onGranted at once when every permission is already granted (always so before
     * Android 6, where permissions come with the install); otherwise asks the user.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < 23) {
            callback.onGranted();
            return;
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        callbacks.put(requestCode, callback);
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    /**
     * A permission without a result (the request was interrupted) counts as denied. The denial is
     * permanent when the activity would show no rationale for one of the denied permissions.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = callbacks.remove(requestCode);
        if (callback == null) {
            return;
        }
        List<String> denied = new ArrayList<String>();
        boolean permanently = false;
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    permanently = true;
                }
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted();
        } else {
            callback.onDenied(denied.toArray(new String[0]), permanently);
        }
    }
}
