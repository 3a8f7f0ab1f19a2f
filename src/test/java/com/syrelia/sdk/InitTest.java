/*
 * Tests SDK init against the server and the request path under it. A good init reply fills the
 * static ApiUrls and NoticeConfig fields and stores an InitData under "init". Failed inits reach
 * the game's recorder as failed 1 with codes 203, 202 and 201, and a refused connection ends
 * within five seconds with a single report. ApiRequests.login posts a form, and its replies, an
 * empty body and a refused connection each reach the handler once.
 */
package com.syrelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrelia.sdk.api.ApiUrls;
import com.syrelia.sdk.model.InitData;
import com.syrelia.sdk.model.LoginResponse;
import com.syrelia.sdk.model.NoticeConfig;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.utils.LocalStore;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;

public class InitTest extends SdkTestBase {

    @Test
    public void initFillsUrlsFromTheServer() throws Exception {
        // Notice values set in the server's init data must come back through NoticeConfig and
        // through the stored InitData.
        server.initData.getJSONObject("notice").put("content", "Version 2 is out");
        server.initData.getJSONObject("notice").put("force", "on");
        initSdk();
        assertEquals(server.url() + "/page/user_center", ApiUrls.userCenterUrl);
        assertEquals(server.url() + "/page/customer", ApiUrls.customerServiceUrl);
        assertEquals("Version 2 is out", NoticeConfig.content);
        assertEquals("on", NoticeConfig.force);
        assertEquals("on", ((InitData) SdkConfig.storage.getObject("init")).notice.force);
        // The tracking init stores the token the tracking server hands out.
        waitFor(() -> LocalStore.getInstance(game).getString("xtj_token") != null);
    }

    @Test
    public void initFailuresReachTheGame() throws Exception {
        MSSdk sdk = MSSdk.getInstance();
        sdk.AppInit(game, "init-code");

        // A server expecting another app id refuses test_app with 203.
        server.appId = "other";
        sdk.MFInit(game, "test_app", "s1", recorder);
        assertEquals("failed 1 203 unknown app_id test_app", waitForCall("failed"));

        calls.clear();
        server.appId = "test_app";
        // Without a notice in the init data, the SDK rejects the config with 202.
        server.initData.remove("notice");
        sdk.MFInit(game, "test_app", "s1", recorder);
        assertEquals("failed 1 202 fail config!", waitForCall("failed"));

        calls.clear();
        // With the server stopped, the network failure must come back within five seconds.
        server.stop();
        long start = System.currentTimeMillis();
        sdk.MFInit(game, "test_app", "s1", recorder);
        assertEquals("failed 1 201 network exception!", waitForCall("failed"));
        assertTrue(System.currentTimeMillis() - start < 5000);
        // After a pause and a looper idle, exactly one call is recorded, so no retry reports a
        // second failure.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the retries end: " + calls, 1, calls.size());
    }

    @Test
    public void postFormReachesServerAndReplyReachesHandler() throws Exception {
        initSdk();
        // Characters that form encoding must carry.
        AccountServer.Account account = server.addAccount("ann@example.com", "p&ss=w rd+%", "ann@example.com");
        final List<String> got = new ArrayList<>();
        ResponseHandler<LoginResponse> handler = new ResponseHandler<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse r) {
                got.add("success " + r.token + " " + r.username);
            }

            @Override
            public void onFailed(int code, String message) {
                got.add("failed " + code + " " + message);
            }
        };

        // Success with the account's own token and username shows the password's special
        // characters reached the server unchanged.
        ApiRequests.login("ann@example.com", "p&ss=w rd+%", handler);
        waitFor(() -> got.size() == 1);
        assertEquals("success " + account.token + " ann@example.com", got.get(0));

        ApiRequests.login("ann@example.com", "wrong", handler);
        waitFor(() -> got.size() == 2);
        // A refusal keeps the server's code and message.
        assertEquals("failed 400 wrong password", got.get(1));

        // An empty body fails like one that does not parse.
        server.reply = "";
        ApiRequests.login("ann@example.com", "p&ss=w rd+%", handler);
        waitFor(() -> got.size() == 3);
        // The empty body yields code -99 with an empty message.
        assertEquals("failed -99 ", got.get(2));

        // A refused connection gives the request's what (5 for a login) and no body.
        server.stop();
        ApiRequests.login("ann@example.com", "p&ss=w rd+%", handler);
        waitFor(() -> got.size() == 4);
        assertEquals("failed 5 null", got.get(3));
    }
}
