package com.syrelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.syrelia.sdk.api.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

/**
 * Runs GameActivity under Robolectric against the account server stand-in on 127.0.0.1: init, a
 * guest login through the login screen's visitor button, then a payment attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AccountServer server = AccountServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString(ApiUrls.API_ROOT_KEY, server.url());
        meta.putString(ApiUrls.TRACKING_ROOT_KEY, server.url());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The login screen: the player taps the visitor button.
        Activity login = Robolectric.buildActivity(com.syrelia.sdk.view.MSActivity.class, nextScreen(game)).setup().get();
        login.findViewById(app.getResources().getIdentifier("account_login_visitor", "id", app.getPackageName())).performClick();
        // The payment: the Google Play screen; the stand-in knows the product and leaves it unpaid.
        BillingClient.addProduct("gems_100", "$0.99");
        Robolectric.buildActivity(com.syrelia.sdk.google.GPBridgeActivity.class, nextScreen(game)).setup();
        pump(2000);
        server.stop();
    }

    /** Runs the main looper until the game asks for its next screen. */
    private static Intent nextScreen(Activity game) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Intent intent = shadowOf(game).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            pump(10);
        }
        throw new AssertionError("the game asked for no screen");
    }

    private static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }
}
