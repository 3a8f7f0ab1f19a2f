package com.syrelia.sdk.amazon;

import android.app.Activity;

/**
 * The purchasing listener handles responses only once activate() has been called.
 */
public class SampleIapManager {
    private boolean active;

    public SampleIapManager(Activity activity) {
    }

    public void activate() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }
}
