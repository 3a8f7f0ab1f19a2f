package com.syrelia.sdk.stats;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.SdkConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's stats events (app activation, login start, login, new user, purchase) to
 * Facebook under SdkConfig.channelId, to AppsFlyer, and to Firebase when AppInit has set
 * firebaseAnalytics. Calls without a context use MSSdk.mContext.
 */
public class NewUserHelper {

    private static NewUserHelper sInstance;

    public static FirebaseAnalytics firebaseAnalytics;

    // Set once a new user has been reported, so one login flow reports it only once.
    private boolean newUserReported = false;

    public static NewUserHelper getInstance() {
        if (sInstance == null) {
            sInstance = new NewUserHelper();
        }
        return sInstance;
    }

    public void activeApp(Context context, String channel) {
        Bundle params = new Bundle();
        params.putString("channel", channel);
        Map<String, Object> values = new HashMap<>();
        values.put("af_channel", channel);
        log(context, "fb_mobile_activate_app", "af_active_app", "app_open", params, values);
    }

    /** A login flow starts: the new-user report is allowed again. */
    public void onLoginStart() {
        reset();
        log(MSSdk.mContext, "login_start", "login_start", "login_start", null, null);
    }

    public void onLogin() {
        log(MSSdk.mContext, "login", "af_login", "login", null, null);
    }

    public void onNewUser(Context context) {
        if (newUserReported) {
            return;
        }
        newUserReported = true;
        log(context, "fb_mobile_complete_registration", "af_complete_registration", "sign_up", null, null);
    }

    public void reset() {
        newUserReported = false;
    }

    public void reportPurchase(String orderId, double amount) {
        Bundle fbParams = new Bundle();
        fbParams.putString("fb_order_id", orderId);
        AppEventsLogger.newLogger(MSSdk.mContext, SdkConfig.channelId).logEvent("fb_mobile_purchase", amount, fbParams);

        Map<String, Object> values = new HashMap<>();
        values.put("af_order_id", orderId);
        values.put("af_revenue", amount);
        AppsFlyerLib.getInstance().logEvent(MSSdk.mContext, "af_purchase", values);

        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("transaction_id", orderId);
            params.putDouble("value", amount);
            firebaseAnalytics.logEvent("purchase", params);
        }
    }

    private void log(Context context, String fbEvent, String afEvent, String firebaseEvent,
                     Bundle params, Map<String, Object> values) {
        AppEventsLogger.newLogger(context, SdkConfig.channelId).logEvent(fbEvent, params);
        AppsFlyerLib.getInstance().logEvent(context, afEvent, values);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(firebaseEvent, params);
        }
    }
}
