/*
 * Robolectric tests for the floating button the SDK adds to the game window. They check that it
 * appears after login and on resume and leaves on pause and logout, that a dot lights when the
 * server reports messages for the player, and that the open calls start MSActivity with the right
 * V, R and loaded URL. Helpers find views by the tags "mf_float" and "mf_float_dot", advance the
 * main looper's clock to drive the message poll, and reach the MFWebView inside the started
 * screen. Two tests drive that web view's chrome client directly, for file choosing and for popup
 * windows. The game activity, server, recorded calls and wait helpers come from SdkTestBase.
 */
package com.syrelia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syrelia.sdk.floatwindow.FloatViewService;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.view.MFWebView;
import com.syrelia.sdk.view.MSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AccountServer;

public class FloatTest extends SdkTestBase {

    /**
     * Set by logIn; later steps address server messages to this account's username.
     */
    private AccountServer.Account player;

    /** Init, then Login with a stored token, until LOGIN succeeds. */
    private MSSdk logIn() throws Exception {
        MSSdk sdk = initSdk();
        // The token stored under "token" lets Login succeed without any screen, so the test only
        // waits for the recorded "success 2" call.
        player = server.addAccount("ann", "secret", "ann@example.com");
        LocalStore.getInstance(game).putString("token", player.token);
        sdk.Login(game);
        waitForCall("success 2");
        return sdk;
    }

    private boolean floatShown() {
        View button = game.getWindow().getDecorView().findViewWithTag("mf_float");
        // The button counts as shown only when it is found under the decor view and still attached
        // to a parent.
        return button != null && button.getParent() != null;
    }

    private boolean dotShown() {
        View dot = game.getWindow().getDecorView().findViewWithTag("mf_float_dot");
        // The dot can be present but hidden, so its visibility decides, not whether it is found.
        return dot != null && dot.getVisibility() == View.VISIBLE;
    }

    private void idleFor(int seconds) {
        // Moves the main looper's clock forward, so delayed posts such as the message poll run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Gives a reply already on its way the time to reach the SDK. */
    private void settle() throws Exception {
        // The real sleep gives work on other threads time to post to the main looper; idle then
        // runs whatever was posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web view of the FloatWindowView shown by the SDK screen. */
    private static MFWebView webViewOf(MSActivity screen) {
        // Walks content view, its first child, that child's first child, then its first child; the
        // casts hold only while MSActivity keeps this exact nesting.
        ViewGroup frame = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (MFWebView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
    }

    /** Opens the screen the game was asked to start; checks its V and kind; returns the URL loaded. */
    private String openedPage(int v, String kind) {
        MSActivity screen = startedScreen();
        assertEquals(v, screen.getIntent().getIntExtra("V", -1));
        assertEquals(kind, screen.getIntent().getStringExtra("R"));
        // getLastLoadedUrl is Robolectric's record of the last URL loaded into that web view.
        return shadowOf(webViewOf(screen)).getLastLoadedUrl();
    }

    @Test
    public void floatShowsAfterLoginOpensPagesAndPollLightsDotAndQuitsBannedPlayer() throws Exception {
        MSSdk sdk = logIn();
        assertTrue(floatShown());
        assertFalse(dotShown());

        // With messages set to 2 and "Y" for this player, one second of looper time lets the poll
        // run; it both sends quit 7 to the game and lights the dot.
        server.setMessages(player.username, 2, "Y");
        idleFor(1);
        assertEquals("quit 7 Account be banned", waitForCall("quit"));
        assertTrue(dotShown());
        settle();
        // After letting any late reply land, the quit must have been recorded exactly once.
        assertEquals("one poll, one quit: " + calls, 1, Collections.frequency(calls, "quit 7 Account be banned"));

        // User center and the Facebook page both start the screen with V 102 but different R
        // values; feedback uses V 0x3fd.
        sdk.openUserCenter();
        assertEquals(server.url() + "/page/user_center", openedPage(102, "user_center"));
        sdk.openFs(game);
        assertEquals(server.url() + "/page/facebook", openedPage(102, "help"));
        sdk.openFeedback(game);
        assertEquals(server.url() + "/page/customer", openedPage(0x3fd, "feedback"));

        // The float is gone as soon as Logout returns, while its success 4 report is still waited
        // for.
        sdk.Logout(game);
        assertFalse(floatShown());
        waitForCall("success 4 success");
    }

    @Test
    public void serviceOwnerShowsFloatLightsDotAndOpensPages() throws Exception {
        SdkConfig.logoutEnabled = false;
        FloatViewService service = Robolectric.setupService(FloatViewService.class);
        Intent intent = new Intent(game, FloatViewService.class);
        // bindService for FloatViewService now hands back the real service's binder, so the SDK
        // can reach the service within the test process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(game, FloatViewService.class), service.onBind(intent));

        MSSdk sdk = logIn();
        // Login starts FloatViewService, and the float still shows on the game window while that
        // service is bound.
        assertEquals(FloatViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(floatShown());
        // With 1 and "N" the poll lights the dot but sends no quit, as the last check of this test
        // confirms.
        server.setMessages(player.username, 1, "N");
        idleFor(1);
        waitFor(this::dotShown);

        sdk.openFs(game);
        assertEquals(server.url() + "/page/facebook", openedPage(102, "help"));
        sdk.Logout(game);
        assertFalse(floatShown());
        assertFalse(calls.toString().contains("quit"));
    }

    @Test
    public void hideNavAndLifecycleCalls() throws Exception {
        MSSdk sdk = logIn();
        View decor = game.getWindow().getDecorView();
        // Clearing the flags first makes the equality below prove that hideNav sets all six flags
        // itself.
        decor.setSystemUiVisibility(0);
        sdk.hideNav(game);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE,
                decor.getSystemUiVisibility());

        // Pause removes the float and resume brings it back.
        sdk.onPause(game);
        assertFalse(floatShown());
        // The messages are set before resume, so the first poll after it has something to report.
        server.setMessages(player.username, 1, "N");
        sdk.onResume(game);
        assertTrue(floatShown());
        // After a resume the message poll waits a minute.
        idleFor(59);
        settle();
        // At 59 seconds no poll has run yet, so the dot is still off; one more second lights it.
        assertFalse(dotShown());
        idleFor(1);
        waitFor(this::dotShown);

        // Unbinding the never-bound service throws on a device; onDestory still stops the service.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        sdk.onDestory(game);
        // getNextStoppedService shows stopService was still called after the unbind threw.
        assertEquals(FloatViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void webFileChooserIsAnsweredThroughMSActivity() throws Exception {
        // Only init runs here; the feedback page opens without a login.
        MSSdk sdk = initSdk();
        sdk.openFeedback(game);
        MSActivity screen = startedScreen();
        MFWebView web = webViewOf(screen);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final List<Uri[]> first = new ArrayList<>();
        final List<Uri[]> second = new ArrayList<>();

        // Returning true means the client kept the callback, so it owes that callback exactly one
        // answer, either URIs or null.
        assertTrue(chrome.onShowFileChooser(web, (ValueCallback<Uri[]>) first::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser is started for result with request code 9001 and wraps a GET_CONTENT intent
        // for images.
        assertEquals(9001, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/images/7");
        // The result delivered to the screen reaches the web client, which passes the picked URI
        // to the first callback as a one-element array.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, first.size());
        assertArrayEquals(new Uri[]{picked}, first.get(0));

        // A chooser left open gets null when the page asks again; a cancelled one gets null.
        chrome.onShowFileChooser(web, (ValueCallback<Uri[]>) first::add, null);
        chrome.onShowFileChooser(web, (ValueCallback<Uri[]>) second::add, null);
        // Asking again answers the still pending first callback with null, then starts a new
        // chooser for the second.
        assertEquals(2, first.size());
        assertNull(first.get(1));
        // Cancelling that chooser answers the second callback with null.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
    }

    @Test
    public void aPopupThatClosesItselfLeavesThePage() throws Exception {
        initSdk().openFeedback(game);
        MFWebView web = webViewOf(startedScreen());
        // onCreateWindow receives the transport inside the message; the client puts the new
        // WebView in it, and the test reads it back afterwards.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(), 0, transport));
        WebView popup = transport.getWebView();
        // The popup is added as a child of the page's own web view.
        assertSame(web, popup.getParent());

        // The popup's own chrome client handles the close by taking the popup off the page.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertNull(popup.getParent());
    }
}
