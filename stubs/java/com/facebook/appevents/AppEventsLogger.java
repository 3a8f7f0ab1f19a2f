// Stand-in for the Facebook SDK, written for this project; not the real library. It does only
// what the SDK calls.
// Every logged event is kept in EVENTS for a test to read.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    /** One logged event: the logger's application id, the name, the value to sum (or null), the params (or null). */
    public static class Event {
        public final String applicationId;
        public final String name;
        public final Double valueToSum;
        public final Bundle params;

        Event(String applicationId, String name, Double valueToSum, Bundle params) {
            this.applicationId = applicationId;
            this.name = name;
            this.valueToSum = valueToSum;
            this.params = params;
        }
    }

    public static final List<Event> EVENTS = new ArrayList<>();

    private static String userId;

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void setUserID(String userID) {
        userId = userID;
    }

    public void logEvent(String eventName) {
        EVENTS.add(new Event(applicationId, eventName, null, null));
    }

    public void logEvent(String eventName, Bundle parameters) {
        EVENTS.add(new Event(applicationId, eventName, null, parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        EVENTS.add(new Event(applicationId, eventName, valueToSum, parameters));
    }
}
