package com.syrelia.sdk.core;

import android.content.Context;

/**
 * Keeps the application context for the life of the process.
 */
public class AppContextHelper {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
