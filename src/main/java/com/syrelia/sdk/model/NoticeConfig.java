package com.syrelia.sdk.model;

/**
 * Filled from the init reply (content, href, force, csCtrl) and from AppInit (initCode).
 */
public class NoticeConfig {
    public static String content = "";
    public static String href = "";
    public static String force = "";
    public static String csCtrl = "";
    public static String initCode = "";
}
