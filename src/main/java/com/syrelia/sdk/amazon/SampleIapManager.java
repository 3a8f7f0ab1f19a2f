package com.syrelia.sdk.amazon;

import android.app.Activity;

/**
 * Holds the activity the Amazon purchases are made from. The purchasing listener handles
 * responses only once activate() has been called.
 */
public class SampleIapManager {
    private final Activity activity;
    private boolean active;

    public SampleIapManager(Activity activity) {
        this.activity = activity;
    }

    public void activate() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }
}
