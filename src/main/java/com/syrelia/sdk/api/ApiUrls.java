/*
 * Builds the URLs of the server endpoints the SDK calls, each a fixed path added to a base URL
 * that can change, plus two tracking endpoints on a host read from the manifest. ConfigInitializer
 * sets the base URL to whichever init host answers, and it fills the three page URL fields from
 * the init reply. Getters called before init succeeds therefore use the built-in default host, and
 * the page URLs stay empty until then.
 */
package com.syrelia.sdk.api;

import android.text.TextUtils;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.utils.AppMetaData;

public class ApiUrls {

    private static String baseUrl = "https://api.service.example";

    /**
     * Package-private; ConfigInitializer calls it with the host whose init request succeeded. The
     * account getters below read the field on each call, so later calls pick up the change.
     */
    static void setBaseUrl(String url){
        baseUrl = url;
    }

    /**
     * Host app manifest meta-data that point the account server root and the tracking root
     * elsewhere; without them the built-in hosts stay.
     */
    public static final String API_ROOT_KEY = "com.syrelia.sdk.API_ROOT";
    public static final String TRACKING_ROOT_KEY = "com.syrelia.sdk.TRACKING_ROOT";

    /**
     * Read on each call. TextUtils.isEmpty covers both the empty string AppMetaData returns on
     * failure and the null returned for a missing key, and either falls back to the default
     * tracking host.
     */
    private static String getTrackingRoot() {
        String root = AppMetaData.getMetaData(MSSdk.mContext, TRACKING_ROOT_KEY);
        return TextUtils.isEmpty(root) ? "https://tracking.example" : root;
    }

    public static boolean isDebugEnabled = false;
    public static boolean isLoggingEnabled = false;

    /**
     * Empty until a successful init reply copies the facebook_page, user_center and customer
     * values into these three fields.
     */
    public static String facebookPageUrl = "";
    public static String userCenterUrl = "";
    public static String customerServiceUrl = "";

    public static final String getApiRoot() {
        return baseUrl + "/rest/v2/";
    }

    public static final String getMessagesUrl() {
        return baseUrl + "/rest/v2/messages";
    }

    public static final String getFacebookPassportUrl() {
        return baseUrl + "/rest/v2/passport/facebook";
    }
    public static final String getFacebookLoginUrl () {
        return baseUrl + "/rest/v2.1/passport/login_facebook";
    }

    public static final String getResetPasswordUrl() {
        return baseUrl + "/rest/v2/passport/reset";
    }

    public static final String getGooglePlayNotifyUrl() {
        return baseUrl + "/rest/v2/pay/notify/GooglePlay";
    }

    public static final String getCreateOrderUrl() {
        return baseUrl + "/rest/v2/order/create";
    }

    public static final String getOrderIdUrl() {
        return baseUrl + "/rest/v2/order/id";
    }

    public static final String getGoogleLoginUrl() {
        return baseUrl + "/rest/v2.1/passport/login_google";
    }

    public static final String getMobileFacebookUrl() {
        return baseUrl + "/mobile/v1/passport/facebook";
    }

    public static final String getGooglePassportUrl(){
        return baseUrl + "/rest/v2.1/passport/google";
    }

    public static final String getLogUrl(){
        return baseUrl + "/rest/v2/log/android";
    }

    public static final String getSigninUrl(){
        return baseUrl + "/rest/v2.1/passport/signin";
    }

    public static final String getMolPayUrl(){
        return baseUrl + "/rest/v2/pay/mol";
    }

    public static final String getPayUrl(){
        return baseUrl + "/rest/v2/pay";
    }

    public static final String getSignupUrl(){
        return baseUrl + "/rest/v2.1/passport/signup";
    }

    public static final String getTryLoginUrl(){
        return baseUrl + "/rest/v2.1/passport/try";
    }

    public static final String getAmazonNotifyUrl(){
        return baseUrl + "/rest/v2/pay/notify/Amazon";
    }

    /**
     * These two ignore baseUrl and use the tracking host.
     */
    public static final String getEventUrl(){
        return getTrackingRoot() + "/api/v1/service/event";
    }

    public static final String getInitUrl(){
        return getTrackingRoot() + "/api/v1/service/init";
    }
}
