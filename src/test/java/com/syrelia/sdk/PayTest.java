/*
 * Tests the SDK's payment routes and nearby calls. Covered are the web pay page with its signed
 * URL and JavaScript bridge, the Google Play flow through GPBridgeActivity with order, verify and
 * consume, Amazon purchases chosen by an asset file, the MOL page, SKU price queries, a pending
 * purchase found by the poll after resume, the tracking event from updateUserInfo and the intent
 * for the Facebook page. The billing and purchasing classes are steered through static calls such
 * as addProduct, addOwnedPurchase, setNextFlowPaid and payNextPurchase. Pay URLs are parsed into a
 * query map, and their signature is checked with AccountServer.sign.
 */
package com.syrelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.syrelia.sdk.google.BillingManager;
import com.syrelia.sdk.google.GPBridgeActivity;
import com.syrelia.sdk.model.OrderInfo;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.view.MSActivity;
import com.syrelia.sdk.view.WebLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.AccountServer;

public class PayTest extends SdkTestBase {

    /** A returning player: a stored token and Login, as the game does after init. */
    private AccountServer.Account loggedIn() throws Exception {
        AccountServer.Account account = server.addAccount("player1", "secret", "p1@example.com");
        LocalStore.getInstance(game).putString("token", account.token);
        MSSdk.getInstance().Login(game);
        waitForCall("success 2");
        // Clearing the calls leaves each test only the calls made by its own pay steps.
        calls.clear();
        return account;
    }

    /** The query of a pay URL on the server's path, after checking its signature. */
    private Map<String, String> signedQuery(String url, String path) {
        assertTrue(url, url.startsWith(server.url() + path + "?"));
        Map<String, String> query = new HashMap<>();
        // Each pair is split at its first "="; values are kept exactly as they appear in the URL,
        // without decoding.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // The signature covers every other parameter, so it is taken out before the rest is
        // signed.
        String signature = query.remove("signature");
        assertEquals(AccountServer.sign(query), signature);
        return query;
    }

    /** OpenPayCenter on the Google route; the game starts the bridge activity it was asked for. */
    private void payOnGooglePlay() {
        MSSdk.getInstance().OpenPayCenter(game, "gem_1", "0.99", 1, "ext1");
        Intent bridge = shadowOf(game).getNextStartedActivity();
        assertEquals(GPBridgeActivity.class.getName(), bridge.getComponent().getClassName());
        // Building the bridge activity from the intent the game was asked to start is what runs
        // the billing flow.
        Robolectric.buildActivity(GPBridgeActivity.class, bridge).setup();
    }

    @Test
    public void webPayPageHasASignedUrlAndReportsCloseAndBack() throws Exception {
        MSSdk sdk = MSSdk.getInstance();
        sdk.OpenPayCenter(game, "gem_1", "0.99", 1, "ext1");
        assertEquals("Please init first!", ShadowToast.getTextOfLatestToast());
        // With verify_mode "off" in the init data, OpenPayCenter opens the web pay screen with V
        // 103.
        server.initData.put("verify_mode", "off");
        initSdk();
        sdk.OpenPayCenter(game, "gem_1", "0.99", 1, "ext1");
        assertEquals("Please login first!", ShadowToast.getTextOfLatestToast());
        AccountServer.Account account = loggedIn();
        sdk.OpenPayCenter(game, "gem_1", "0.99", 1, "ext1");
        final Intent[] started = new Intent[1];
        // The start follows a server round trip, so the test polls for it; the assignment inside
        // the lambda keeps the intent it found.
        waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(103, started[0].getIntExtra("V", -1));
        Map<String, String> query = signedQuery(started[0].getStringExtra("R"), "/rest/v2/pay");
        assertEquals("1000001", query.get("order_id"));
        assertEquals(account.uuid, query.get("uuid"));
        assertEquals(account.token, query.get("token"));
        assertEquals("gem_1", query.get("product_id"));
        assertEquals("ext1", query.get("extInfo"));
        assertEquals("test_app", query.get("app_id"));

        MSActivity page = Robolectric.buildActivity(MSActivity.class, started[0]).setup().get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) ((WebLayout) frame.getChildAt(0)).getChildAt(0);
        // The page's JavaScript interface is registered as Morefun, and reflection calls the
        // methods a page would call.
        Object bridge = shadowOf(web).getJavascriptInterface("Morefun");
        Method onClose = bridge.getClass().getDeclaredMethod("onClose", String.class);
        onClose.setAccessible(true);
        onClose.invoke(bridge, "{}");
        // onClose reports "success 3 success" to the game.
        assertEquals("success 3 success", waitForCall("success 3"));

        // The page's Amazon button pays the page's own order.
        calls.clear();
        // payNextPurchase makes the next Amazon purchase succeed for this user id.
        PurchasingService.payNextPurchase("amzn-user");
        Method onCallAmazonPay = bridge.getClass().getDeclaredMethod("onCallAmazonPay", String.class);
        onCallAmazonPay.setAccessible(true);
        onCallAmazonPay.invoke(bridge, "{}");
        assertEquals("success 3 Success:gem_1", waitForCall("success 3"));
        // The order paid is the page's own order, 1000001.
        assertTrue(server.order("1000001").paid);

        page = Robolectric.buildActivity(MSActivity.class, started[0]).setup().get();
        // The back button reports failed 3 208 fail and finishes the page.
        page.findViewById(page.getResources().getIdentifier("back", "id", page.getPackageName())).performClick();
        assertEquals("failed 3 208 fail", waitForCall("failed 3"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void googlePlayPurchaseIsOrderedVerifiedAndConsumed() throws Exception {
        MSSdk sdk = initSdk();
        AccountServer.Account account = loggedIn();
        BillingClient.addProduct("gem_1", "$0.99");
        payOnGooglePlay();
        // Without setNextFlowPaid the flow ends as a user cancel, failed 3 1.
        assertEquals("failed 3 1 User canceled", waitForCall("failed 3"));

        // The record GooglePay stored belongs to player1; another player's copy is skipped.
        SdkConfig.roleId = "100999";
        // roleId holds another id while the leftover purchase is handed over, then is set back to
        // this player's uuid.
        Purchase leftover = BillingClient.addOwnedPurchase("gem_1");
        sdk.initiateExtInfo(game, leftover);
        SdkConfig.roleId = account.uuid;

        calls.clear();
        BillingClient.setNextFlowPaid(true);
        payOnGooglePlay();
        // The paid purchase reaches the game as an update; passing it back through initiateExtInfo
        // verifies it and consumes it.
        waitForCall("update gem_1");
        sdk.initiateExtInfo(game, updates.get(0));
        assertEquals("success 3 Success:gem_1", waitForCall("success 3"));
        assertEquals(1, server.orders().size());
        AccountServer.Order order = server.orders().get(0);
        assertTrue(order.paid);
        assertEquals(account.uuid, order.uuid);
        assertEquals("ext1", order.extInfo);
        // One order exists and only the leftover is still owned, so the paid purchase was consumed
        // and the other player's copy was skipped.
        assertEquals(Arrays.asList(leftover), BillingClient.getOwnedPurchases());

        // A record left with the id of an order already paid: the server refuses it.
        calls.clear();
        // The stored OrderInfo carries the id of the order already paid; the SDK sends an error
        // report with that id to the server and failed 3 9 to the game.
        OrderInfo stale = new OrderInfo.Builder().uuid(account.uuid).extInfo("ext1").build().setOrderId(order.id);
        BillingManager.getInstance().saveOrderInfo("gem_1", stale);
        sdk.initiateExtInfo(game, leftover);
        waitFor(() -> server.errorReports().size() == 1);
        assertEquals(order.id, server.errorReports().get(0).get("order_id"));
        assertEquals("Deal pay result fail", server.errorReports().get(0).get("error_detail"));
        assertEquals("failed 3 9 Notify order failure", waitForCall("failed 3"));
    }

    @Test
    public void amazonPurchaseIsVerifiedAndFulfilled() throws Exception {
        // The game ships payway.txt holding 2 among its assets.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(game.getAssets(), new File("target/game-assets.apk").getAbsolutePath());
        // The asset path is added by reflection before init, so init and pay can read payway.txt.
        MSSdk sdk = initSdk();
        loggedIn();
        PurchasingService.payNextPurchase("amzn-user");
        sdk.OpenPayCenter(game, "gem_1", "0.99", 1, "ext1");
        assertEquals("success 3 Success:gem_1", waitForCall("success 3"));
        AccountServer.Order order = server.orders().get(0);
        assertTrue(order.paid);
        // Exactly one receipt was fulfilled.
        assertEquals(1, PurchasingService.getFulfilledReceiptIds().size());

        // Without another payNextPurchase, the second purchase fails with Purchase FAILED.
        sdk.OpenPayCenter(game, "gem_1", "0.99", 1, "ext1");
        assertEquals("failed 3 1 Purchase FAILED", waitForCall("failed 3"));
    }

    @Test
    public void molPayOpensTheSignedMolPage() throws Exception {
        initSdk();
        AccountServer.Account account = loggedIn();
        MSSdk.getInstance().MOLPay(game, "ext1");
        // peek leaves the intent in place, so startedScreen can still open it.
        Intent intent = shadowOf(game).peekNextStartedActivity();
        assertEquals(104, intent.getIntExtra("V", -1));
        Map<String, String> query = signedQuery(intent.getStringExtra("R"), "/rest/v2/pay/mol");
        assertEquals(account.uuid, query.get("uuid"));
        assertEquals("ext1", query.get("extInfo"));
        MSActivity page = startedScreen();
        ViewGroup frame = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The MOL page hosts a WebLayout like the web pay page.
        assertTrue(frame.getChildAt(0) instanceof WebLayout);
    }

    @Test
    public void skuPricesOrTheBillingError() {
        final List<Object> got = new ArrayList<>();
        MSSdk.OnSkuPriceInfoCallback callback = new MSSdk.OnSkuPriceInfoCallback() {
            public void onSuccess(Map<String, String> prices) {
                got.add(new TreeMap<>(prices));
            }

            public void onField(Throwable throwable) {
                got.add(throwable.getMessage());
            }
        };
        BillingClient.addProduct("gem_1", "$0.99");
        BillingClient.addProduct("gem_2", "$4.99");
        // gem_9 has no product, so it is left out of the price map.
        ArrayList<String> skus = new ArrayList<>(Arrays.asList("gem_1", "gem_2", "gem_9"));
        MSSdk.getInstance().getManageSkuPriceInfo(game, skus, callback);
        // Copying into a TreeMap sorts the keys, so the printed form is stable.
        assertEquals("[{gem_1=$0.99, gem_2=$4.99}]", got.toString());

        // With the query response set to 3, the failure reaches onField with this message.
        BillingClient.setSkuQueryResponse(3);
        MSSdk.getInstance().getManageSkuPriceInfo(game, skus, callback);
        assertEquals("Billing service unavailable", got.get(1));
    }

    @Test
    public void pendingPurchaseReachesTheGameAtThePollAfterResume() throws Exception {
        initSdk();
        loggedIn();
        Purchase owned = BillingClient.addOwnedPurchase("gem_1");
        // After resume the poll waits 60 seconds: at 59 nothing has arrived, and at 60 the owned
        // purchase comes through.
        MSSdk.getInstance().onResume(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // Short real sleeps between idles let any work on other threads post back before the check
        // that nothing came.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.toString(), updates.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForCall("update gem_1");
        assertEquals(owned.getPurchaseToken(), updates.get(0).getPurchaseToken());
    }

    @Test
    public void updateUserInfoSendsTheEnteredEventWithTheTrackingToken() throws Exception {
        initSdk();
        AccountServer.Account account = loggedIn();
        // The event carries the tracking token, so the test waits until init has stored it.
        waitFor(() -> LocalStore.getInstance(game).getString("xtj_token") != null);
        MSSdk.getInstance().updateUserInfo("s7", "Pixel 8", "14", true);
        waitFor(() -> !server.events().isEmpty());
        Map<String, String> event = server.events().get(0);
        assertEquals("entered", event.get("event"));
        assertEquals(LocalStore.getInstance(game).getString("xtj_token"), event.get("token"));
        JSONObject data = JSON.parseObject(event.get("data"));
        assertEquals(account.username, data.getString("username"));
        assertEquals("s7", data.getString("server_id"));
        // Passing true gives serv_new "1".
        assertEquals("1", data.getString("serv_new"));
    }

    @Test
    public void facebookPageOpensInTheAppOnlyWhenItIsInstalledAndEnabled() {
        String url = "https://www.facebook.com/syrelia";
        MSSdk.getInstance().RequestOpenFaceBook(game, url);
        // Without the Facebook app installed, the plain URL opens.
        Intent plain = shadowOf(game).getNextStartedActivity();
        assertEquals(url, plain.getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.enabled = true;
        shadowOf(game.getPackageManager()).installPackage(facebook);
        MSSdk.getInstance().RequestOpenFaceBook(game, url);
        // Installed and enabled, the app opens the page through its fb facewebmodal URI.
        assertEquals("fb://facewebmodal/f?href=" + url, shadowOf(game).getNextStartedActivity().getDataString());

        // Disabling the app sends the plain URL again.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo("com.facebook.katana").applicationInfo.enabled = false;
        MSSdk.getInstance().RequestOpenFaceBook(game, url);
        assertEquals(url, shadowOf(game).getNextStartedActivity().getDataString());
    }
}
