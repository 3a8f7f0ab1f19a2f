// Stand-in for the AppsFlyer SDK, written for this project; not the real library. It does only
// what the SDK calls.
// Every logged event is kept in EVENTS for a test to read. start() answers the conversion
// listener given to init with organic install data, on the main looper.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    /** One logged event: its name and values (or null). */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    public static final List<Event> EVENTS = new ArrayList<>();

    private static AppsFlyerLib instance;

    private boolean debugLog;
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String androidId;
    private String customerUserId;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void start(Context context) {
        started = true;
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> data = new HashMap<>();
                    data.put("af_status", "Organic");
                    data.put("is_first_launch", true);
                    listener.onConversionDataSuccess(data);
                }
            });
        }
    }

    public boolean isStarted() {
        return started;
    }

    public String getDevKey() {
        return devKey;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        EVENTS.add(new Event(eventName, eventValues));
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }
}
