/*
 * Plays a player through the SDK login screen for Facebook and Google, either through the web
 * login page's JavaScript bridge or through the native sign-in flows that server init data
 * switches on. It checks the login callback, the account stored on the server, and the events
 * recorded by the Facebook, AppsFlyer and Firebase classes. Other tests cover the back button
 * failing login, LogEvent and ActiveApp tracking, auto login sending the FCM token and advertising
 * id, and setDebugLog switching the debug logs. Each test starts from a fresh SDK through the base
 * class's setup, and most begin with loginScreen.
 */
package com.syrelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syrelia.sdk.stats.NewUserHelper;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.view.MSActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AccountServer;

public class SocialLoginTest extends SdkTestBase {

    /**
     * Builds the screen that Login asked the game activity to start, with init already succeeded
     * and its callback cleared.
     */
    private MSActivity loginScreen() throws Exception {
        initSdk();
        MSSdk.getInstance().Login(game);
        return startedScreen();
    }

    /**
     * Looks up views by resource name at run time with getIdentifier.
     */
    private View view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /** Calls the web login page's "Morefun" bridge as its script does after the provider's sign-in. */
    private void bridge(MSActivity screen, String method, String id) throws Exception {
        // Relies on layout order: the WebView is taken to be the first child of the parent that
        // holds the "back" view.
        WebView web = (WebView) ((ViewGroup) view(screen, "back").getParent()).getChildAt(0);
        // Gets the object the screen registered on the WebView under the JavaScript name
        // "Morefun".
        Object morefun = shadowOf(web).getJavascriptInterface("Morefun");
        // Found by reflection with three String parameters and made accessible; the provider id
        // goes first, and the other two arguments are empty strings.
        Method m = morefun.getClass().getDeclaredMethod(method, String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(morefun, id, "", "");
    }

    private static List<String> fbEvents() {
        List<String> names = new ArrayList<>();
        // Only names are kept, in recording order, so a check can use contains or compare an exact
        // list.
        for (AppEventsLogger.Event e : AppEventsLogger.EVENTS) {
            names.add(e.name);
        }
        return names;
    }

    private static List<String> otherEvents() {
        List<String> names = new ArrayList<>();
        for (AppsFlyerLib.Event e : AppsFlyerLib.EVENTS) {
            // The "af " and "fa " prefixes keep the two trackers apart in one list; AppsFlyer
            // entries always come before Firebase ones, which an exact-list assertion below
            // depends on.
            names.add("af " + e.name);
        }
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.EVENTS) {
            names.add("fa " + e.name);
        }
        return names;
    }

    private static boolean debugLogged(String tag) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only DEBUG-level entries count, so info or error logs under the same tag do not make
            // this true.
            if (item.type == Log.DEBUG) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void facebookWebPageLoginOfANewPlayerReportsRegistrationAndLogin() throws Exception {
        MSActivity screen = loginScreen();
        view(screen, "account_login_fb").performClick();
        bridge(screen, "FB_Login", "fb-1");

        // A first login for a new id reports both registration and login to every tracker.
        assertTrue(waitForCall("success 2").contains("\"username\":\"fb-1\""));
        assertEquals("facebook", server.findAccount("fb-1").kind);
        assertTrue(fbEvents().contains("fb_mobile_complete_registration"));
        assertTrue(fbEvents().contains("login"));
        assertTrue(otherEvents().containsAll(Arrays.asList(
                "af af_complete_registration", "af af_login", "fa sign_up", "fa login")));
    }

    @Test
    public void aReturningFacebookPlayerIsRememberedAndNotReportedNew() throws Exception {
        MSActivity screen = loginScreen();
        view(screen, "account_login_fb").performClick();
        bridge(screen, "FB_Login", "fb-2");
        waitForCall("success 2");
        // Logging out and clearing calls and Facebook events means the assertions below see only
        // the second login.
        MSSdk.getInstance().Logout(game);
        waitForCall("success 4");
        calls.clear();
        AppEventsLogger.EVENTS.clear();

        MSSdk.getInstance().Login(game);
        screen = startedScreen();
        // The account field is prefilled with the Facebook id, which shows that the first login
        // was remembered locally.
        assertEquals("fb-2", ((EditText) view(screen, "account")).getText().toString());
        view(screen, "login").performClick();
        bridge(screen, "FB_Login", "fb-2");

        assertTrue(waitForCall("success 2").contains("\"username\":\"fb-2\""));
        // A returning player gets no registration event.
        assertFalse(fbEvents().contains("fb_mobile_complete_registration"));
    }

    @Test
    public void facebookSdkLoginAnswersThroughTheLoginScreen() throws Exception {
        // With facebook_auth set in the server's init data, the web-page button is hidden and the
        // second button starts the Facebook SDK sign-in for a result.
        server.initData.put("facebook_auth", 1);
        MSActivity screen = loginScreen();
        assertEquals(View.GONE, view(screen, "account_login_fb").getVisibility());
        view(screen, "account_login_fb2").performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, signIn.intent.getAction());

        // The result intent carries id, name and email; the email ends up on the server account.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, LoginManager.resultIntent("fb-3", "Ann", "ann@example.com"));

        assertTrue(waitForCall("success 2").contains("\"username\":\"fb-3\""));
        assertEquals("ann@example.com", server.findAccount("fb-3").email);
    }

    @Test
    public void googleWebPageLogin() throws Exception {
        MSActivity screen = loginScreen();
        view(screen, "account_login_google").performClick();
        WebView web = (WebView) ((ViewGroup) view(screen, "back").getParent()).getChildAt(0);
        // The Google login page's WebView is set never to load mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        bridge(screen, "GG_Login", "g-1");

        assertTrue(waitForCall("success 2").contains("\"username\":\"g-1\""));
        assertEquals("google", server.findAccount("g-1").kind);
    }

    @Test
    public void googleSignInLoginAnswersRequest1009() throws Exception {
        // With google_auth set in init data, the Google button starts native sign-in rather than
        // the web page.
        server.initData.put("google_auth", 1);
        MSActivity screen = loginScreen();
        view(screen, "account_login_google").performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1009, signIn.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        // The sign-in intent carries the app's default_web_client_id string resource as
        // server_client_id.
        assertEquals(app.getString(R.string.default_web_client_id), signIn.intent.getStringExtra("server_client_id"));
        // A sign-in that comes back with no result intent changes nothing.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // The screen stays open so that the real result below can still complete the login.
        assertFalse(screen.isFinishing());

        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignIn.resultIntent("g-2", "gee@example.com", "Gee"));

        assertTrue(waitForCall("success 2").contains("\"username\":\"g-2\""));
        assertEquals("google", server.findAccount("g-2").kind);
        assertEquals("gee@example.com", server.findAccount("g-2").email);
    }

    @Test
    public void backOnTheFacebookAndGooglePagesFailsLoginWith106() throws Exception {
        MSActivity screen = loginScreen();
        view(screen, "account_login_fb").performClick();
        view(screen, "back").performClick();
        // Back on either provider page fails login with code 106 and a JSON fail status, and
        // closes the screen; that is why the Google half starts a new Login.
        assertEquals("failed 2 106 {\"status\":\"fail\"}", waitForCall("failed 2"));
        assertTrue(screen.isFinishing());

        calls.clear();
        MSSdk.getInstance().Login(game);
        screen = startedScreen();
        view(screen, "account_login_google").performClick();
        view(screen, "back").performClick();
        assertEquals("failed 2 106 {\"status\":\"fail\"}", waitForCall("failed 2"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logEventActiveAppAndStatisticsReachTheTrackers() throws Exception {
        // Added to the metadata bundle set up in setUpSdk before initSdk, so the Facebook events
        // below carry this app id.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.facebook.sdk.ApplicationId", "fb-app");
        SdkConfig.payEnabled = false;
        // Both settings are changed before initSdk, so init runs with payments and statistics off;
        // the exact event list asserted below is recorded in that state.
        MSSdk.getInstance().setStatistics(false);
        MSSdk sdk = initSdk();

        sdk.LogEvent(game, "level_up");
        sdk.ActiveApp(game, "store");

        // Facebook events keep call order: index 0 is LogEvent's event and index 1 is ActiveApp's
        // event, whose channel parameter is the value passed.
        assertEquals("level_up", AppEventsLogger.EVENTS.get(0).name);
        assertEquals("fb-app", AppEventsLogger.EVENTS.get(0).applicationId);
        assertEquals("store", AppEventsLogger.EVENTS.get(1).params.getString("channel"));
        // Compared as an exact list, so any extra tracker event recorded from init onward fails
        // this test.
        assertEquals(Arrays.asList("af level_up", "af af_active_app", "fa app_open"), otherEvents());
        assertEquals("store", AppsFlyerLib.EVENTS.get(1).values.get("af_channel"));
    }

    @Test
    public void autoLoginSendsTheFcmTokenAndTheAdvertisingId() throws Exception {
        // Installs a package under the Play Store's name so that the device looks like it has the
        // store.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // Answers every transaction by writing no exception first; code 1 replies with the string
        // "ad-id-1", and any other code replies with the int 0.
        Binder idService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("ad-id-1");
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        // Routes bindService for the advertising-id intent to the binder above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), idService);
        MSSdk sdk = initSdk();
        // The advertising id arrives in the background, so the test waits for it before logging
        // in, which lets it reach the server.
        waitFor(() -> "ad-id-1".equals(SdkConfig.uaid));
        AccountServer.Account player = server.addAccount("p1", "pw", "p1@example.com");
        // A stored token for an existing account makes Login try auto login instead of showing the
        // login screen.
        LocalStore.getInstance(game).putString("token", player.token);

        sdk.Login(game);

        waitForCall("success 2");
        // The FCM token is read from FirebaseMessaging and must match both the locally stored copy
        // and the one the server received.
        String fcm = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(fcm, LocalStore.getInstance(game).getString("fcm_token"));
        assertEquals(fcm, server.lastFcmToken(player.token));
        assertEquals("ad-id-1", server.lastUaid(player.token));
    }

    @Test
    public void setDebugLogSwitchesTheSdkAndHttpLogs() throws Exception {
        MSSdk sdk = initSdk();
        // A token the server does not know makes auto login fail with "failed 2", which produces
        // logs under both tags.
        LocalStore.getInstance(game).putString("token", "stale");
        sdk.setDebugLog(true);
        sdk.Login(game);
        waitForCall("failed 2");
        assertTrue(debugLogged("AutoLogin"));
        assertTrue(debugLogged("MSSDK"));

        // Clearing logs and calls means the second round is judged only by what it logs with debug
        // off.
        ShadowLog.clear();
        calls.clear();
        sdk.setDebugLog(false);
        sdk.Login(game);
        waitForCall("failed 2");
        assertFalse(debugLogged("AutoLogin"));
        assertFalse(debugLogged("MSSDK"));
    }
}
