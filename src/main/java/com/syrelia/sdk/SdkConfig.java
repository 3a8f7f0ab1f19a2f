package com.syrelia.sdk;

import com.syrelia.sdk.utils.LocalStore;

/**
 * Only callback, appId and serverName belong to an instance. Every other field
 * is static and shared across the whole process.
 */
public class SdkConfig {
    public static String deviceType = "0";
    public static String channelId = "";
    public IMSListener callback;
    public static LocalStore storage;

    public static String accountType = "0";

    public String appId, serverName;

    public static boolean isInitialized = false, payEnabled = true, loginEnabled = true, logoutEnabled = true;
    public static String roleId = "", username = "";

    public static boolean autoLoginEnabled = true;

    public static String sdkVersion = "3.3.5";
    public static String deviceModel = "unknown";
    public static String systemVersion = "unknown";

    public static String uaid = "";

}
