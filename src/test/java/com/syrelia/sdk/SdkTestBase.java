/*
 * Runs the SDK in Robolectric the way a game does, against a local AccountServer started fresh for
 * each test. setUpSdk points the manifest metadata at that server, clears the SDK's static state
 * and the tracker event lists, and then builds a resumed plain Activity that plays the game. The
 * recorder listener turns every SDK callback into a string in calls, and waitFor and waitForCall
 * poll that list while running the main looper. Subclasses normally call initSdk first, then open
 * SDK screens with startedScreen, and tearDownSdk stops the server.
 */
package com.syrelia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrelia.sdk.api.ApiUrls;
import com.syrelia.sdk.model.NoticeConfig;
import com.syrelia.sdk.view.MSActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AccountServer;

import static org.junit.Assert.assertTrue;

/**
 * Runs the SDK as a game does, against the account server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * A new server per test, started in setUpSdk, so accounts and recorded requests never leak
     * between tests.
     */
    protected AccountServer server;
    protected Application app;
    protected Activity game;
    /**
     * One entry per callback in arrival order, shaped like "success <type> <message>" or "failed
     * <type> <code> <message>", so tests can match on prefixes such as "success 2".
     */
    protected final List<String> calls = new ArrayList<>();
    /**
     * Keeps the Purchase objects themselves, because the matching entry in calls holds only the
     * SKU.
     */
    protected final List<Purchase> updates = new ArrayList<>();

    /**
     * Passed to MFInit by initSdk, so every callback the SDK makes to the game ends up in calls.
     */
    protected final IMSListener recorder = new IMSListener() {
        public void onSuccess(int type, String message) {
            calls.add("success " + type + " " + message);
        }

        public void onFailed(int type, int code, String message) {
            calls.add("failed " + type + " " + code + " " + message);
        }

        public void onQuit(int type, String message) {
            calls.add("quit " + type + " " + message);
        }

        public void onPurchasesUpdate(Purchase purchase) {
            updates.add(purchase);
            calls.add("update " + purchase.getSku());
        }
    };

    @Before
    public void setUpSdk() throws Exception {
        server = AccountServer.start();
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // Both the API root and the tracking root point at the same local server, whose URL
        // changes with each start.
        meta.putString(ApiUrls.API_ROOT_KEY, server.url());
        meta.putString(ApiUrls.TRACKING_ROOT_KEY, server.url());
        // Replaces the whole metadata bundle, so a test that needs more metadata (such as a
        // Facebook app id) must add it to this bundle after setup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // Runs before the game activity is built, so nothing the activity triggers sees state from
        // an earlier test.
        resetStatics();
        // setup() drives create, start and resume, so the activity is live when the SDK starts
        // screens from it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDownSdk() {
        server.stop();
    }

    /** The SDK keeps its state in statics; each test starts as a freshly started game. */
    private void resetStatics() throws Exception {
        // Private statics are cleared through reflection, and accessible ones are assigned
        // directly; all of them are set back to their start-up defaults.
        setStatic(MSSdk.class, "sInstance", null);
        setStatic(MSSdk.class, "listener", null);
        MSSdk.mContext = null;
        MSSdk.mProgressDialog = null;
        MSSdk.dialog = null;
        // Gets a new SdkConfig instead of null, unlike the other fields.
        MSSdk.mfContext = new SdkConfig();
        setStatic(com.syrelia.sdk.view.CustomDialog.class, "instance", null);
        setStatic(com.syrelia.sdk.google.BillingManager.class, "instance", null);
        setStatic(com.syrelia.sdk.floatview.FloatViewHelper.class, "instance", null);
        com.syrelia.sdk.view.LoginView.callbackManager = null;
        SdkConfig.isInitialized = false;
        SdkConfig.roleId = "";
        SdkConfig.username = "";
        SdkConfig.autoLoginEnabled = true;
        SdkConfig.logoutEnabled = true;
        SdkConfig.deviceType = "0";
        SdkConfig.uaid = "";
        SdkConfig.payEnabled = true;
        com.syrelia.sdk.stats.NewUserHelper.firebaseAnalytics = null;
        NoticeConfig.content = "";
        NoticeConfig.href = "";
        NoticeConfig.force = "";
        // PurchasingService.reset clears the pay hook and fulfilments but keeps any registered
        // listener.
        BillingClient.reset();
        PurchasingService.reset();
        AppEventsLogger.EVENTS.clear();
        FirebaseAnalytics.EVENTS.clear();
        AppsFlyerLib.EVENTS.clear();
    }

    /**
     * getDeclaredField finds only fields declared by that exact class, not inherited ones, and
     * throws NoSuchFieldException on a wrong name; passing null as the target works only for
     * static fields.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed check, so a condition that is already true
        // returns at once, even if the wait would have timed out.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Running posted main-looper tasks before each check is what delivers callbacks that
            // background work posts; the sleep gives those background threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // On timeout the test fails, and the message lists every callback received so far,
            // which shows how far the flow got.
            assertTrue("timed out; callbacks: " + calls, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for the game's listener to receive a call that starts with the prefix, and returns it. */
    protected String waitForCall(final String prefix) throws Exception {
        // A one-element array lets the anonymous Callable hand back the match; the first matching
        // entry in arrival order wins.
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String c : calls) {
                    if (c.startsWith(prefix)) {
                        found[0] = c;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** AppInit then MFInit, as a game does, until INIT succeeds. */
    protected MSSdk initSdk() throws Exception {
        MSSdk sdk = MSSdk.getInstance();
        // AppInit must come before MFInit, as in a game; MFInit registers the recorder.
        sdk.AppInit(game, "init-code");
        sdk.MFInit(game, "test_app", "s1", recorder);
        waitForCall("success 1");
        // Clearing the list drops "success 1" so that later waitForCall prefixes match only new
        // callbacks.
        calls.clear();
        return sdk;
    }

    /** The SDK screen the game's activity was last asked to start, created and shown. */
    protected MSActivity startedScreen() {
        // Each call takes the next started intent off Robolectric's queue, so two screens started
        // in a row need two calls.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<MSActivity> c = Robolectric.buildActivity(MSActivity.class, intent).setup();
        return c.get();
    }
}
