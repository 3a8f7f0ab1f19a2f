/*
 * Drives the SDK's login flows through the real views of MSActivity and the notice CustomDialog.
 * Covered are token login with a signed payload, refused tokens and forged signatures, account
 * sign in with remembered fields, sign up, the password mail, guest login by ANDROID_ID, the VPN
 * refusal dialog, and the rules of the notice's link and force. Helpers look up view ids by
 * resource name, type into and click those views, and store a token in LocalStore as a returning
 * player would have. Results are read from the calls recorded for the game, Robolectric's latest
 * toast and the activities the game was asked to start.
 */
package com.syrelia.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.appevents.AppEventsLogger;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.view.CustomDialog;
import com.syrelia.sdk.view.MSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

public class LoginTest extends SdkTestBase {

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, so a renamed layout id makes the helpers
        // below fail on a null view.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private void type(MSActivity screen, String field, String text) {
        ((TextView) screen.findViewById(id(field))).setText(text);
    }

    private String text(MSActivity screen, String field) {
        return ((TextView) screen.findViewById(id(field))).getText().toString();
    }

    private void click(MSActivity screen, String button) {
        screen.findViewById(id(button)).performClick();
    }

    /** A player who logged in on an earlier run: the account and its token kept by the SDK. */
    private AccountServer.Account storedToken(String name) {
        AccountServer.Account a = server.addAccount(name, "pw-" + name, name + "@example.com");
        LocalStore.getInstance(app).putString("token", a.token);
        return a;
    }

    /** The login screen the SDK asked the game to start. */
    private MSActivity loginScreen() {
        MSActivity screen = startedScreen();
        // The login screen is recognised by V 101 in its intent.
        assertEquals(101, screen.getIntent().getIntExtra("V", -1));
        return screen;
    }

    private void waitForToast(String text) throws Exception {
        // The toast follows a server round trip, so the helper polls for its text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Object floatButton() {
        return game.getWindow().getDecorView().findViewWithTag("mf_float");
    }

    @Test
    public void storedTokenLogsInWithTheSignedPayloadAndLogoutMakesLoginAskAgain() throws Exception {
        AccountServer.Account a = storedToken("alice");
        MSSdk sdk = initSdk();
        sdk.Login(game);
        // The part after "success 2 " is JSON; removing the signature and signing the rest must
        // give the same value, so every other field is covered by it.
        JSONObject payload = JSON.parseObject(waitForCall("success 2 ").substring("success 2 ".length()));
        assertEquals(a.uuid, payload.get("uuid"));
        assertEquals("alice", payload.get("username"));
        assertEquals(a.token, payload.get("token"));
        String signature = (String) payload.remove("signature");
        assertEquals(AccountServer.sign(payload), signature);
        // A successful login adds the float to the game window.
        assertNotNull(floatButton());

        sdk.Logout(game);
        waitForCall("success 4 success");
        // Logout clears the stored token, so the next Login opens the login screen instead of
        // logging in.
        assertNull(LocalStore.getInstance(app).getString("token"));
        assertNull(floatButton());
        // Resuming after logout must not bring the float back.
        sdk.onResume(game);
        assertNull(floatButton());
        sdk.Login(game);
        loginScreen();
    }

    @Test
    public void refusedTokenOrForgedReplyFailsLoginAndOpensTheLoginScreen() throws Exception {
        // The server does not know this token, so it refuses it with 204 token expired and the
        // login screen opens.
        LocalStore.getInstance(app).putString("token", "stale");
        MSSdk sdk = initSdk();
        sdk.Login(game);
        assertEquals("failed 2 204 token expired", waitForCall("failed 2"));
        loginScreen();

        // A reply whose data signature does not match is refused by the SDK itself (-11).
        calls.clear();
        server.signWrongly = true;
        storedToken("mallory");
        sdk.Login(game);
        assertEquals("failed 2 204 signature error", waitForCall("failed 2"));
        loginScreen();
        // Only the failed call is recorded; the forged reply brings no success.
        assertEquals(1, calls.size());
    }

    @Test
    public void loginScreenSignsInRemembersTheAccountAndReportsRefusals() throws Exception {
        server.addAccount("bob", "secret", "bob@example.com");
        MSSdk sdk = initSdk();
        sdk.Login(game);
        MSActivity screen = loginScreen();
        type(screen, "account", "bob");
        type(screen, "password", "secret");
        click(screen, "login");
        assertTrue(waitForCall("success 2").contains("\"username\":\"bob\""));
        // A successful sign in finishes the screen.
        assertTrue(screen.isFinishing());

        sdk.Logout(game);
        sdk.Login(game);
        screen = loginScreen();
        // The next login screen is filled in with the last account and password.
        assertEquals("bob", text(screen, "account"));
        assertEquals("secret", text(screen, "password"));

        calls.clear();
        type(screen, "password", "guess");
        click(screen, "login");
        assertEquals("failed 2 204 wrong password", waitForCall("failed 2"));
        // The server's message is shown as a toast as well as being reported.
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());

        server.stop();
        click(screen, "login");
        // With the server stopped, the toast shows the SDK's mf_net_exception string.
        waitForToast(app.getString(R.string.mf_net_exception));
    }

    @Test
    public void registerScreenSignsUpANewUser() throws Exception {
        initSdk().Login(game);
        MSActivity screen = loginScreen();
        // The same sign_up id switches from the login view to the register view, then submits the
        // form there.
        click(screen, "sign_up");
        type(screen, "account", "carol");
        type(screen, "password", "pw1");
        type(screen, "re_password", "pw2");
        type(screen, "email", "carol@example.com");
        click(screen, "sign_up");
        // Mismatched passwords produce this toast.
        waitForToast("passwords do not match");

        calls.clear();
        type(screen, "re_password", "pw1");
        click(screen, "sign_up");
        String login = waitForCall("success 2");
        assertTrue(login.contains("\"uuid\":\"" + server.findAccount("carol").uuid + "\""));
        // A registration also logs Facebook's complete registration event.
        assertTrue(AppEventsLogger.EVENTS.stream().anyMatch(e -> e.name.equals("fb_mobile_complete_registration")));
    }

    @Test
    public void setResIdPutsTheGamesIconsOnTheFacebookAndVisitorButtons() throws Exception {
        MSSdk sdk = initSdk();
        sdk.setResId(android.R.drawable.ic_menu_share, android.R.drawable.ic_menu_help);
        sdk.Login(game);
        MSActivity screen = loginScreen();
        // Two passes check that the icons are still there after the login view is rebuilt.
        for (int pass = 0; pass < 2; pass++) {
            for (String button : new String[] {"account_login_fb", "account_login_visitor"}) {
                // Index 1 of getCompoundDrawables is the top drawable.
                assertNotNull(button, ((TextView) screen.findViewById(id(button))).getCompoundDrawables()[1]);
            }
            // The register view's back button builds the login view anew.
            click(screen, "sign_up");
            click(screen, "back");
        }
    }

    @Test
    public void forgotPasswordSendsTheMailAndGoesBackToLogin() throws Exception {
        server.addAccount("dave", "pw", "dave@example.com");
        initSdk().Login(game);
        MSActivity screen = loginScreen();
        click(screen, "forgot_psw");
        type(screen, "email", "nobody@example.com");
        click(screen, "find_psw");
        // The server's refusal is shown as a toast.
        waitForToast("no account with this email");

        type(screen, "email", "dave@example.com");
        click(screen, "find_psw");
        waitForToast(app.getString(R.string.mf_send_email_success));
        // After the mail is sent, the login view is back, so its login button exists.
        assertNotNull(screen.findViewById(id("login")));

        // Without a network the request fails, and its spinner still goes away.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The server is also stopped, so the request cannot succeed whichever way it goes.
        server.stop();
        click(screen, "forgot_psw");
        click(screen, "find_psw");
        // The failure toast shows the text "null".
        waitForToast("null");
        // MSSdk.mProgressDialog is the static spinner the request showed.
        assertFalse(MSSdk.mProgressDialog.isShowing());
    }

    @Test
    public void guestLogsInWithTheDeviceIdAndAgainAsTheRememberedAccount() throws Exception {
        // The guest account is keyed by ANDROID_ID, so the server later finds it under device-7.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        MSSdk sdk = initSdk();
        sdk.Login(game);
        MSActivity screen = loginScreen();
        click(screen, "account_login_visitor");
        // Guest login first asks for a permission; passing a grant back through the screen lets it
        // go on.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        String login = waitForCall("success 2");
        AccountServer.Account guest = server.findAccount("device-7");
        assertEquals("guest", guest.kind);
        assertTrue(login.contains("\"uuid\":\"" + guest.uuid + "\""));

        sdk.Logout(game);
        calls.clear();
        sdk.Login(game);
        screen = loginScreen();
        // After logout the login screen is filled in with the guest's username, and a plain login
        // with it reaches the same uuid.
        assertEquals(guest.username, text(screen, "account"));
        click(screen, "login");
        assertTrue(waitForCall("success 2").contains("\"uuid\":\"" + guest.uuid + "\""));
    }

    @Test
    public void vpnReplyFailsLoginAndItsDialogQuitsOrOpensFeedback() throws Exception {
        // The player with the stored token is on the server's VPN list.
        server.vpnUsers.add(storedToken("erin").username);
        MSSdk sdk = initSdk();
        // A VPN reply whose data signature does not match is refused like any other.
        server.signWrongly = true;
        sdk.Login(game);
        assertEquals("failed 2 204 signature error", waitForCall("failed 2"));
        // A reply with a bad signature is refused before any VPN dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        loginScreen();
        server.signWrongly = false;
        calls.clear();

        sdk.Login(game);
        assertEquals("failed 2 204 Please turn off your VPN", waitForCall("failed 2"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The negative button quits the game with code 8.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("quit 8 Disable VPN", waitForCall("quit"));

        // The positive button opens the feedback page, V 0x3fd and R feedback, and the game never
        // receives a login success.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(0x3fd, page.getIntExtra("V", -1));
        assertEquals("feedback", page.getStringExtra("R"));
        assertFalse(calls.toString().contains("success 2"));
    }

    /** Login after an init whose notice has this link and force; the notice dialog it shows. */
    private CustomDialog notice(String href, String force) throws Exception {
        // Replaces the notice in the init data, so the next init and Login show this one.
        server.initData.put("notice", JSON.parseObject("{content:'Version 2 is out',href:'" + href + "',force:'" + force + "'}"));
        SdkConfig.autoLoginEnabled = true; // as in a freshly started game
        initSdk().Login(game);
        // The test keeps the first dialog returned and checks it after later notices, relying on
        // getInstance giving the same dialog for the same game.
        CustomDialog dialog = CustomDialog.getInstance(game);
        assertTrue(dialog.isShowing());
        assertEquals("Version 2 is out", ((TextView) dialog.findViewById(id("modle_notice"))).getText().toString());
        return dialog;
    }

    @Test
    public void noticeButtonsFollowItsLinkAndForce() throws Exception {
        // force "off": the player goes on to login, at once or at the next Login.
        CustomDialog dialog = notice("", "off");
        // With an empty link, notice_suer closes the notice and the login screen opens at once.
        dialog.findViewById(id("notice_suer")).performClick();
        loginScreen();
        // With a link, the same button opens the link and closes the notice.
        notice("https://store.example/game", "off").findViewById(id("notice_suer")).performClick();
        assertEquals("https://store.example/game", shadowOf(game).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        // notice_cancel closes the notice and starts nothing; the login screen waits for the next
        // Login call.
        notice("", "off").findViewById(id("notice_cancel")).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());
        MSSdk.getInstance().Login(game);
        loginScreen();

        // force "on": the link opens and the notice stays; closed, it comes back at the next Login.
        notice("https://store.example/game", "on").findViewById(id("notice_suer")).performClick();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/game", store.getDataString());
        assertTrue(dialog.isShowing());
        // Cancel closes even a forced notice.
        dialog.findViewById(id("notice_cancel")).performClick();
        assertFalse(dialog.isShowing());
        // A forced notice with no link closes on its button, yet the next Login shows it again and
        // starts nothing else.
        notice("", "on").findViewById(id("notice_suer")).performClick();
        assertFalse(dialog.isShowing());
        MSSdk.getInstance().Login(game);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());

        // A game that goes on to a new screen gets the notice on that screen.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog's context wraps the new game activity, not the old one.
        assertSame(game, ((ContextWrapper) notice("", "on").getContext()).getBaseContext());
    }
}
