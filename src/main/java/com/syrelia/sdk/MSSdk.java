/*
 * Entry point that a game calls to start several third-party SDKs, run login and logout, start
 * payments and drive a floating menu. Internal results are handed to mfContext.callback, which
 * wraps each one in a Message for messageHandler. messageHandler reads arg2 (0 success, -1
 * failure, -2 quit, 2 purchase update), updates SdkConfig and passes the result to the game's
 * IMSListener in listener. Shared state lives in static fields: mContext, listener, dialog and the
 * SdkConfig values roleId, username and isInitialized. MFInit must run first, because Login,
 * Logout, OpenPayCenter and MOLPay stop with a toast while mContext is null. TaskHandler polls the
 * server every five minutes for an unread count and a ban flag, and refreshes Google purchases.
 */
package com.syrelia.sdk;

import lib.http.client.HttpLogger;
import lib.http.client.NetworkConfig;
import lib.http.client.NetworkFactory;
import lib.http.client.cache.CacheStore;
import lib.http.client.cookie.CookieStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrelia.sdk.amazon.AmazonOrderState;
import com.syrelia.sdk.amazon.AmazonPurchaseStarter;
import com.syrelia.sdk.amazon.SampleIapManager;
import com.syrelia.sdk.amazon.SamplePurchasingListener;
import com.syrelia.sdk.assets.AssetReader;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.response.TypedResponseHandler;
import com.syrelia.sdk.model.AccountResponse;
import com.syrelia.sdk.model.InitData;
import com.syrelia.sdk.model.LoginResponse;
import com.syrelia.sdk.model.NoticeConfig;
import com.syrelia.sdk.model.OrderCreateResponse;
import com.syrelia.sdk.model.OrderInfo;
import com.syrelia.sdk.model.PayOrderResponse;
import com.syrelia.sdk.fcm.FcmPush;
import com.syrelia.sdk.floatview.FloatViewHelper;
import com.syrelia.sdk.floatwindow.FloatViewService;
import com.syrelia.sdk.google.BillingManager;
import com.syrelia.sdk.google.GPBridgeActivity;
import com.syrelia.sdk.api.ApiUrls;
import com.syrelia.sdk.api.ConfigInitializer;
import com.syrelia.sdk.stats.NewUserHelper;
import com.syrelia.sdk.utils.AccountMapper;
import com.syrelia.sdk.utils.AccountStore;
import com.syrelia.sdk.utils.AdvertisingIdHelper;
import com.syrelia.sdk.utils.AppMetaData;
import com.syrelia.sdk.utils.Crypto;
import com.syrelia.sdk.utils.DeviceInfo;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.utils.Logger;
import com.syrelia.sdk.utils.PackageInfoUtils;
import com.syrelia.sdk.view.CustomDialog;
import com.syrelia.sdk.view.MSActivity;
import com.syrelia.sdk.view.NoticeView;
import com.syrelia.sdk.view.ProgressDialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSSdk {

    /**
     * Created lazily by getInstance. Its constructor is what installs the message-posting callback
     * into mfContext.
     */
    private static MSSdk sInstance;
    /**
     * Set only by MFInit. A non-null value is the "initialised" test used by the public entry
     * points. It is cast to Activity in several places, so it must hold an Activity.
     */
    public static Context mContext;
    public static ProgressDialogHelper mProgressDialog;
    /**
     * The game's callback. messageHandler calls it without a null check, so MFInit must set it
     * before any result is posted.
     */
    private static IMSListener listener;
    /**
     * Holds appId, serverName and the internal callback. Every internal result passes through
     * mfContext.callback rather than going to listener directly.
     */
    public static SdkConfig mfContext = new SdkConfig();
    /**
     * Default request code used by Login(Context).
     */
    public static final int MF_LOGIN = 112;
    private FloatViewService floatService;
    private FloatViewHelper floatView;
    private SampleIapManager iapManager;
    /**
     * Message id of the poll handled by TaskHandler. Each scheduler removes pending copies before
     * posting, so only one poll is queued at a time.
     */
    public static final int RED_POINT_HANDLE_WHAT = 1516;
    /**
     * Created at the end of MFInit, or in onResume if still null. Until then, showFloat and
     * hideFloat skip scheduling the poll.
     */
    private TaskHandler taskHandler;
    /**
     * Shared dialog, replaced by the pay methods with an instance for their context. While it is
     * showing, a pay request is dropped.
     */
    public static CustomDialog dialog;
    /**
     * AppsFlyer attribution listener. Every callback only logs, and none of them changes SDK
     * state.
     */
    private AppsFlyerConversionListener appsFlyerListener = new AppsFlyerConversionListener() {
        @Override
        public void onAppOpenAttribution(Map<String, String> map) {
            for (String key : map.keySet()) {
                Logger.debug("AF", "attribute: " + key + " = " + map.get(key));
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            Logger.error("AF", "error onAttributionFailure : " + errorMessage);
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            Logger.error("AF", "error getting conversion data: " + errorMessage);
        }

        @Override
        public void onConversionDataSuccess(Map<String, Object> map) {
            for (String key : map.keySet()) {
                Logger.debug("AF", "attribute: " + key + " = " + map.get(key));
            }
        }
    };

    /**
     * Static bridge from BillingManager events to mfContext.callback. It depends on the
     * constructor having already installed that callback, so it must not fire before getInstance.
     */
    private static BillingManager.PurchaseCallback googlePurchaseListener = new BillingManager.PurchaseCallback() {
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Each purchase is posted as its own PURCHASES_UPDATE message, so the game gets one
            // onPurchasesUpdate call per purchase.
            for (Purchase purchase : purchases) {
                mfContext.callback.onPurchasesUpdate(purchase);
            }
        }

        @Override
        public void onError(int responseCode, String message) {
            mfContext.callback.onFailed(IMSListener.PAY, responseCode, message);
        }

        @Override
        public void onConsumeFinished(String purchaseToken, int responseCode, String message) {
            // 0 is the Play Billing OK response. Any other code is reported as a PAY failure that
            // carries the purchase token instead of the message.
            if (responseCode == 0) {
                mfContext.callback.onSuccess(IMSListener.PAY, "PaySuccess: " + message);
            } else {
                mfContext.callback.onFailed(IMSListener.PAY, responseCode, "PurchaseToken:" + purchaseToken);
            }
        }
    };

    /**
     * Replaces mfContext.callback with an implementation that never calls the game directly. Each
     * result becomes a Message for messageHandler, with arg2 marking its kind.
     */
    private MSSdk() {
        mfContext.callback = new IMSListener() {
            @Override
            public void onSuccess(int respCode, String message) {
                Message msg = new Message();
                msg.what = respCode;
                // arg2 = 0 selects the success branch of messageHandler.
                msg.arg2 = 0;
                msg.arg1 = 0;
                msg.obj = message;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onFailed(int respCode, int code, String message) {
                Message msg = new Message();
                msg.what = respCode;
                msg.arg1 = code;
                // arg2 = -1 selects the failure branch. arg1 carries the error code through to
                // listener.onFailed.
                msg.arg2 = -1;
                msg.obj = message;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onQuit(int respCode, String message) {
                Message msg = new Message();
                msg.what = respCode;
                // arg2 = -2 selects the quit branch. arg1 stays 0 because onQuit has no code.
                msg.arg2 = -2;
                msg.obj = message;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onPurchasesUpdate(Purchase purchase) {
                Message msg = new Message();
                msg.what = IMSListener.PURCHASES_UPDATE;
                // arg2 = 2 selects the purchase branch, which casts obj back to Purchase.
                msg.arg2 = 2;
                msg.obj = purchase;
                messageHandler.sendMessage(msg);
            }
        };
    }

    /**
     * 单例模式，获取MSSdk实例
     *.
     * @return mssdk
     */
    public static synchronized MSSdk getInstance() {
        if (sInstance == null) {
            sInstance = new MSSdk();
        }
        return sInstance;
    }

    /**
     * 设置SDK在调试模式输出调试信息
     *.
     * @param enable 是否输出
     */
    public void setDebugLog(boolean enable) {
        HttpLogger.setDebug(enable);
        HttpLogger.setTag("MSSDK");
        Logger.setDebug(enable);
        FacebookSdk.setIsDebugEnabled(enable);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
    }

    /**
     * SDK初始化
     *.
     * @param context     activity实例
     * @param appId       应用ID
     * @param serverName  serverName
     * @param callback    回调接口实例
     */
    public void MFInit(Context context, String appId, String serverName, IMSListener callback) {
        mContext = context;
        mfContext.serverName = serverName;
        mfContext.appId = appId;
        listener = callback;
        mProgressDialog = ProgressDialogHelper.create(mContext);
        SdkConfig.storage = LocalStore.getInstance(context);
        dialog = CustomDialog.getInstance(mContext);
        //AmazonSDK
        iapManager = new SampleIapManager((Activity) mContext);
        iapManager.activate();

        SamplePurchasingListener purchasingListener = new SamplePurchasingListener(iapManager);

        Log.d("Amazon", "onCreate: registering PurchasingListener");
        // The listener is registered with the application context, so it is tied to the
        // application rather than to this Activity instance.
        PurchasingService.registerListener(mContext.getApplicationContext(), purchasingListener);
        Log.d("Amazon", "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
        // The value read from payway.txt picks the store in OpenPayCenter. "2" sends non-web
        // payments to Amazon, and anything else sends them to Google.
        SdkConfig.deviceType = AssetReader.readAsset(mContext, "payway.txt");
        // Two widget modes. With logoutEnabled false, a bound FloatViewService is used, and
        // floatService stays null until serviceConnection connects. With it true, the
        // FloatViewHelper singleton is used and no service is started.
        if (!SdkConfig.logoutEnabled) {
            Intent intent = new Intent(mContext, FloatViewService.class);
            mContext.startService(intent);
            mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            floatView = FloatViewHelper.getInstance();
        }
        ApiRequests.initXtj();
        ConfigInitializer.requestInit(true);
        taskHandler = new TaskHandler(MSSdk.this);
    }

    /**
     * Firebase and the FCM token always start. AppsFlyer and Firebase Analytics start only when
     * payEnabled is true, and only setStatistics sets it, so setStatistics must come first. Ends
     * by configuring the shared HTTP client.
     */
    public void AppInit(Context context, String finalInitCode) {
        AdvertisingIdHelper.fetchAdvertisingId(context);
        FirebaseApp.initializeApp(context);
        FcmPush.getToken(context);
        if (SdkConfig.payEnabled) {
            //AppsFlyer
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", appsFlyerListener, context);
            AppsFlyerLib.getInstance().setAndroidIdData(DeviceInfo.getAndroidId(context));
            AppsFlyerLib.getInstance().start(context);

            NewUserHelper.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        // The Facebook application id from the manifest meta-data becomes channelId. LogEvent
        // later uses it to build its Facebook logger.
        SdkConfig.channelId = AppMetaData.getMetaData(context, "com.facebook.sdk.ApplicationId");
        Logger.error("MSSDK", "fb_id:" + SdkConfig.channelId);
        NoticeConfig.initCode = finalInitCode;
        // Timeouts of 10 s for connect and read, and up to 3 retries. Cookies and cache are
        // switched off. Every request carries the SDKVersion header.
        NetworkFactory.initialize(NetworkConfig.newBuilder(context).connectTimeout(10000)
                .readTimeout(10000)
                .cookieStore(new CookieStore(context).setEnabled(false))
                .cacheStore(new CacheStore(context).setEnabled(false))
                .addHeader("SDKVersion", SdkConfig.sdkVersion).retryCount(3)
                .build());
    }


    /**
     * 隐藏虚拟导航栏
     *.
     * @param context ctx
     */
    public void hideNav(Context context) {
        if (!SdkConfig.loginEnabled) {
            return;
        }
        try {
            int uiOptions;
            // The flag value is chosen by API level, with KITKAT as the boundary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions = 5894;
            } else {
                uiOptions = 1799;
            }
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        } catch (Exception e) {
        }
    }

    /**
     * 自动登录流程
     *.
     * @param context  ctx
     * @param listener callback IAutoLoginListener
     */
    public void AutoLogin(final Context context, final IAutoLoginListener listener) {
        final String token = LocalStore.getInstance(context).getString("token");
        if (null != token) {
            ApiRequests.autoLogin(context, token, new ResponseHandler<AccountResponse>() {
                @Override
                public void onSuccess(AccountResponse account) {
                    try {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // The old signature is removed and the token added before Crypto.sign runs.
                        // The result is then stored back under "signature".
                        Map<String, Object> params = AccountMapper.toMap(account);
                        params.remove("signature");
                        params.put("token", token);
                        String sign = Crypto.sign(params);
                        params.put("signature", sign);
                        mfContext.callback.onSuccess(IMSListener.LOGIN, JSON.toJSONString(params));
                    } catch (Exception e) {
                        // LoginFail ignores its code and always reports 204. The -12 is therefore
                        // lost, and only the message text says that signing failed.
                        onFailed(-12, "signature fail" + e);
                    }
                }

                @Override
                public void onFailed(int code, String message) {
                    LoginFail(code, message);
                    if (listener != null) {
                        listener.onError();
                    }
                }

                @Override
                public void onVpnAutoLogin(int code, AccountResponse account, String message) {
                    try {
                        Map<String, Object> params = AccountMapper.toMap(account);
                        params.remove("signature");
                        params.put("token", token);
                        String sign = Crypto.sign(params);
                        params.put("signature", sign);
                        saveLoginInfo(JSON.toJSONString(params));
                    } catch (Exception e) {
                        Logger.error("VPNAutoLogin", e.getMessage());
                    }

                    LoginFail(code, message);
                    showVpnDialog(message);
                }
            });
        } else {
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Not cancelable, so the user must pick a button. "service_center" opens feedback, and
     * "auth_quit" posts a VPN_USING quit to the game.
     */
    private void showVpnDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(DeviceInfo.getStringResource(mContext, "auth_notice"));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(DeviceInfo.getStringResource(mContext, "service_center"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openFeedback(mContext);
            }
        });
        builder.setNegativeButton(DeviceInfo.getStringResource(mContext, "auth_quit"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mfContext.callback.onQuit(IMSListener.VPN_USING, "Disable VPN");
            }
        });
        builder.create().show();
    }

    /**
     * Sets isInitialized, roleId and username like the LOGIN branch of messageHandler, but it sets
     * no AppsFlyer or Facebook user id and does not notify the game.
     */
    private void saveLoginInfo(String response) {
        SdkConfig.isInitialized = true;
        showFloat();
        Map<String, String> data = (Map) JSON.parseObject(response);
        SdkConfig.username = (String) data.get("username");
        SdkConfig.roleId = (String) data.get("uuid");
    }

    /**
     * The code argument is not used. Every login failure reaches the game as LOGIN with code 204
     * and the given message.
     */
    public void LoginFail(int code, String message) {
        mfContext.callback.onFailed(IMSListener.LOGIN, 204, message);
    }

    /**
     * Guest login keyed by the Android id. It stores the returned username with a fixed password
     * marker, saves the token and then runs AutoLogin to finish. Exceptions thrown while starting
     * the request are swallowed.
     */
    public void tryLogin(final Context context) {
        try {
            ApiRequests.queryDeviceAccount(DeviceInfo.getAndroidId(context), new ResponseHandler<LoginResponse>() {
                @Override
                public void onFailed(int code, String message) {
                    LoginFail(code, message);
                }

                @Override
                public void onSuccess(LoginResponse response) {
                    AccountStore.save(context, response.username, "TRY_LOGIN_PASSWORD");
                    // The concatenation turns a null token into the text "null", and AutoLogin
                    // would treat that as a stored token.
                    LocalStore.getInstance(context).putString("token", "" + response.token);
                    // isNew == 1 marks a newly created account, for the new-user statistics.
                    if (response.isNew == 1) {
                        NewUserHelper.getInstance().onNewUser(context);
                    }
                    // The empty onError means an auto-login failure here reaches the game only
                    // through LoginFail. No login screen is opened.
                    MSSdk.this.AutoLogin(context, new IAutoLoginListener() {
                        @Override
                        public void onError() {

                        }
                    });
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * 登录
     *.
     * @param context ctx
     */
    public void Login(Context context) {
        Login(context, MF_LOGIN);
    }

    /**
     * onLoginStart is recorded even when the init check below stops the call.
     */
    public void Login(final Context context, int requestCode) {
        NewUserHelper.getInstance().onLoginStart();
        if (mContext == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty notice content, or auto login switched off, leads to auto login. Only a
        // non-empty notice with auto login on shows the update dialog.
        if (NoticeConfig.content.equals("") || !SdkConfig.autoLoginEnabled) {
            AutoLogin(context, new IAutoLoginListener() {

                @Override
                public void onError() {
                    MSSdk.this.openLoginActivity(context);
                }
            });
        } else {
            ForceUpdate(context);
        }
    }

    /**
     * The Extra "V" selects the screen: 101 for login here, 103 and 104 for the pay pages below.
     */
    private void openLoginActivity(Context context) {
        Intent intent = new Intent(context, MSActivity.class);
        intent.putExtra("V", 101);
        context.startActivity(intent);
    }

    /**
     * 移除Token
     *.
     * @param context ctx
     */
    public void Logout(Context context) {
        if (mContext == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        LocalStore.getInstance(context).remove("token");
        hideFloat();

        Log.e("TAG", "remove cookie");
        CookieSyncManager.createInstance(mContext);
        CookieManager webCookieeManager = CookieManager.getInstance();
        webCookieeManager.removeAllCookie();

        // Reported through messageHandler, whose respCode 4 branch clears the login flag.
        mfContext.callback.onSuccess(IMSListener.LOGOUT, "success");
    }

    /**
     * 开启玩家个人中心
     */
    public void openUserCenter() {
        if (floatService != null && SdkConfig.isInitialized) {
            floatService.openUserCenter();
        } else if (floatView != null && SdkConfig.isInitialized) {
            floatView.openUserCenter();
        }
    }

    /**
     * 开启玩家帮助中心
     *.
     * @param context activity
     */
    public void openFs(Context context) {
        if (floatService != null && SdkConfig.isInitialized) {
            floatService.openFs();
        } else if (floatView != null && SdkConfig.isInitialized) {
            floatView.openFs();
        }
    }

    /**
     * 玩家反馈与服务
     *.
     * @param context activity
     */
    public void openFeedback(Context context) {
        // Unlike the other open methods, the helper path does not need isInitialized. In helper
        // mode the VPN dialog's button works even when login was refused.
        if (floatService != null && SdkConfig.isInitialized) {
            floatService.openFeedback();
        } else if (floatView != null) {
            floatView.openFeedback();
        }
    }

    /**
     * Each path shows only after a login set isInitialized. The poll is reset to run 1 s later.
     * Removing the pending message first keeps repeated calls from stacking polls.
     */
    public void showFloat() {
        if (floatService != null && SdkConfig.isInitialized) {
            Logger.error("MSSDK", "show");
            floatService.showFloat();
        }
        if (floatView != null && SdkConfig.isInitialized) {
            floatView.show();
        }
        if (taskHandler != null) {
            taskHandler.removeMessages(RED_POINT_HANDLE_WHAT);
            taskHandler.sendEmptyMessageDelayed(RED_POINT_HANDLE_WHAT, 1000L);
        }
    }

    /**
     * Hides both modes whatever isInitialized is, and cancels the pending poll, so no polling
     * happens while hidden.
     */
    public void hideFloat() {
        if (floatService != null) {
            floatService.hideFloat();
        }
        if (floatView != null) {
            floatView.hide();
        }
        if (taskHandler != null) {
            taskHandler.removeMessages(RED_POINT_HANDLE_WHAT);
        }
    }

    /**
     * Picks one of three payment paths. A signed web pay page is used when the stored init data
     * requires it. Otherwise Amazon is used when deviceType is "2", and Google Play in all other
     * cases. productName is stored as accountType and passed to GooglePay as the amount.
     */
    public void OpenPayCenter(Context context, final String productId, final String productName, int productCode, String extInfo) {
        if (MSSdk.mContext == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(SdkConfig.roleId)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }
        SdkConfig.accountType = productName;
        dialog = CustomDialog.getInstance(context);
        if (dialog.isShowing()) {
            return;
        }
        AmazonOrderState.productId = productId;
        InitData data = (InitData) SdkConfig.storage.getObject("init");
        // && binds tighter than ||, so this is (verify_mode not "on" and verify_version differs
        // from the app version) or (min_level non-zero and min_level <= productCode). Example:
        // min_level "5" with productCode 10 goes to the web page, productCode 3 does not. A
        // min_level that is not a number makes parseInt throw.
        if (data != null && !data.verify_mode.equals("on") && !data.verify_version.equals(PackageInfoUtils.getVersionName(context))
                || data != null && Integer.parseInt(data.min_level) <= productCode && Integer.parseInt(data.min_level) != 0) {
            // Only the success path continues. order.id becomes the order id for both the Amazon
            // state and the signed URL.
            ApiRequests.fetchNoticeList(new ResponseHandler<PayOrderResponse>() {
                @Override
                public void onFailed(int code, String message) {
                }

                @Override
                public void onSuccess(PayOrderResponse order) {
                    String token = LocalStore.getInstance(context).getString("token");
                    String orderId = order.id;
                    AmazonOrderState.orderId = orderId;
                    Map<String, String> params = new HashMap<>();
                    params.put("app_id", MSSdk.mfContext.appId);
                    params.put("uuid", SdkConfig.roleId);
                    params.put("order_id", orderId);
                    params.put("product_id", productId);
                    params.put("tag", "1");
                    params.put("token", token);
                    params.put("extInfo", extInfo);
                    params.put("device_type", SdkConfig.deviceType);
                    // The signature covers the same eight fields that the query string repeats. A
                    // field added to one must be added to the other, with the same value.
                    String sign = Crypto.sign(params);
                    String url = ApiUrls.getPayUrl()
                            + "?app_id=" + MSSdk.mfContext.appId
                            + "&uuid=" + SdkConfig.roleId
                            + "&order_id=" + orderId
                            + "&product_id=" + productId
                            + "&tag=" + "1"
                            + "&token=" + token
                            + "&extInfo=" + extInfo
                            + "&device_type=" + SdkConfig.deviceType
                            + "&signature=" + sign;
                    // Only the address is logged; the query carries the token
                    Logger.error("MSSDK", url.substring(0, url.indexOf('?')));
                    // Opens the pay page in MSActivity. The URL, product id, product name and
                    // extInfo are passed as extras.
                    Intent intent = new Intent(context, MSActivity.class);
                    intent.putExtra("V", 103);
                    intent.putExtra("R", url);
                    intent.putExtra("P", productId);
                    intent.putExtra("G", productName);
                    intent.putExtra("E", extInfo);
                    context.startActivity(intent);
                }
            });
        } else if (SdkConfig.deviceType.equals("2")) {
            AmazonPay(context, SdkConfig.roleId, productId, extInfo);
        } else {
            GooglePay(context, productId, productName, extInfo);
        }
    }

    /**
     * Same guards and signed-URL scheme as the web branch of OpenPayCenter, but without an order
     * or product id. The page is opened with V = 104 and an empty product.
     */
    public void MOLPay(Context context, String extInfo) {
        if (MSSdk.mContext == null) {
            Toast.makeText(context, "Please init first!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(SdkConfig.roleId)) {
            Toast.makeText(context, "Please login first!", Toast.LENGTH_SHORT).show();
            return;
        }
        dialog = CustomDialog.getInstance(context);
        if (dialog.isShowing()) {
            return;
        }
        // A missing token is put into both the signed map and the query as null, which
        // concatenation turns into "null".
        String token = LocalStore.getInstance(context).getString("token");
        Map<String, String> params = new HashMap<String, String>();
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("uuid", SdkConfig.roleId);
        params.put("tag", "1");
        params.put("token", token);
        params.put("extInfo", extInfo);
        params.put("device_type", SdkConfig.deviceType);
        String sign = Crypto.sign(params);
        String url = ApiUrls.getMolPayUrl()
                + "?app_id=" + MSSdk.mfContext.appId
                + "&uuid=" + SdkConfig.roleId
                + "&tag=" + "1"
                + "&token=" + token
                + "&extInfo=" + extInfo
                + "&device_type=" + SdkConfig.deviceType
                + "&signature=" + sign;
        // Only the address is logged; the query carries the token
        Logger.error("MSSDK", url.substring(0, url.indexOf('?')));
        Intent intent = new Intent(context, MSActivity.class);
        intent.putExtra("V", 104);
        intent.putExtra("R", url);
        intent.putExtra("P", "");
        intent.putExtra("E", extInfo);
        context.startActivity(intent);
    }

    /**
     * Hiding the widget also cancels the pending poll, so a paused game does not poll.
     */
    public void onPause(Context context) {
        if (SdkConfig.payEnabled) {
        }
        hideFloat();
    }

    /**
     * showFloat queues a poll for 1 s, but once init has run it is replaced below by one 60 s
     * away. The first poll after resuming therefore comes a minute later.
     */
    public void onResume(Context context) {
        if (SdkConfig.payEnabled) {
        }
        showFloat();
        if (taskHandler == null) {
            taskHandler = new TaskHandler(MSSdk.this);
        }
        // Before MFInit this stops here, so no poll is scheduled and no Google purchase callback
        // is attached.
        if (mContext == null) {
            return;
        }
        taskHandler.removeMessages(RED_POINT_HANDLE_WHAT);
        taskHandler.sendEmptyMessageDelayed(RED_POINT_HANDLE_WHAT, 60 * 1000L);
        // BillingManager may not exist yet if no Google flow has run. Then nothing is attached
        // until TaskHandler's first poll creates it.
        if (BillingManager.getInstance() != null) {
            BillingManager.getInstance().setPurchaseCallback(googlePurchaseListener);
        }
    }

    /**
     * Drops the progress dialog, then stops and unbinds the widget service. Exceptions, such as
     * when the service was never bound in helper mode, are swallowed.
     */
    public void onDestory(Context context) {
        mProgressDialog = null;
        try {
            context.stopService(new Intent(context, FloatViewService.class));
            context.unbindService(serviceConnection);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the notice view in the shared CustomDialog as a full-screen, centred window with 10 px
     * padding on each side. Login reaches this when a notice is present and auto login is on.
     */
    public void ForceUpdate(Context context) {
        CustomDialog dialog = CustomDialog.getInstance(context);
        dialog.showContent(new NoticeView(mContext, dialog));
        Window window = dialog.getWindow();
        assert window != null;
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setPadding(10, 0, 10, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
    }


    /**
     * Sends the same event name to the Facebook logger built from channelId and to AppsFlyer, with
     * no event values.
     */
    public void LogEvent(Context context, String eventName) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context, SdkConfig.channelId);
        logger.logEvent(eventName);
        AppsFlyerLib.getInstance().logEvent(context, eventName, null);
    }

    /**
     * Stores the model and system version, then reports server entry for the current username. The
     * sandbox flag is sent as "1" or "0", and sysVersion is not sent.
     */
    public void updateUserInfo(String gid, String deviceModel, String sysVersion, boolean isSandbox) {
        SdkConfig.deviceModel = deviceModel;
        SdkConfig.systemVersion = sysVersion;
        if (isSandbox) {
            ApiRequests.reportServerEntered(SdkConfig.username, gid, deviceModel, "1");
        } else {
            ApiRequests.reportServerEntered(SdkConfig.username, gid, deviceModel, "0");
        }
    }

    public void ActiveApp(Context context, final String mAFChannel) {
        NewUserHelper.getInstance().activeApp(context, mAFChannel);
    }

    /**
     * The argument is not used. The call only switches payEnabled on, which AppInit and onPause
     * and onResume check.
     */
    public void setStatistics(boolean isCanUseGps) {
        SdkConfig.payEnabled = true;
    }

    /**
     * Creates a server order first. The Amazon purchase starts only once the order id is known,
     * and that id is then kept in AmazonOrderState for the purchase listener.
     */
    public void AmazonPay(final Context context, String userId, final String productId, String extInfo) {
        String token = LocalStore.getInstance(context).getString("token");
        ApiRequests.createOrder(userId, productId, token, extInfo, new ResponseHandler<OrderCreateResponse>() {
            @Override
            public void onSuccess(OrderCreateResponse order) {
                new AmazonPurchaseStarter().start(mContext, order.order_id);
                AmazonOrderState.orderId = order.order_id;
            }

            @Override
            public void onFailed(int code, String message) {
            }
        });
    }

    /**
     * Saves a locked OrderInfo under the product id before launching GPBridgeActivity. The later
     * purchase can then be matched to its user and extInfo. A missing extInfo is stored as the
     * marker "null|empty".
     */
    public void GooglePay(Context context, String productId, String amount, String extInfo) {
        final BillingManager billingManager = BillingManager.getOrCreate((Activity) context);
        final OrderInfo chaseInfo = new OrderInfo.Builder().extInfo(extInfo == null || extInfo.isEmpty() ? "null|empty" : extInfo).orderTime(new Date().toString()).uuid(SdkConfig.roleId).payChannel("google").amount(amount).lock(true).build();
        billingManager.saveOrderInfo(productId, chaseInfo);
        Logger.info("WriteOrderExtInfo", chaseInfo.toString());
        Intent intent = new Intent(context, GPBridgeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sku", productId);
        context.startActivity(intent);
    }

    /**
     * Same as the three-argument form with an empty extInfo, which is used only when no saved
     * order info supplies one.
     */
    public void initiateExtInfo(Activity context, Purchase purchase) {
        initiateExtInfo(context, purchase, "");
    }

    /**
     * Matches a Play purchase to its saved OrderInfo, or to a fallback made for the current role.
     * It stops if the saved uuid belongs to another role. It reuses a stored order id, or creates
     * one on the server, then hands the purchase to handlePurchase.
     */
    public void initiateExtInfo(Activity context, final Purchase purchase, String extInfo) {
        OrderInfo chaseInfo = BillingManager.getOrCreate(context).getOrderInfo(purchase.getSku());
        if (chaseInfo == null) {
            chaseInfo = new OrderInfo.Builder().extInfo(extInfo == null ? "" : extInfo).orderTime(new Date().toString()).uuid(SdkConfig.roleId).payChannel("google").amount("0.00").lock(true).build();
            Logger.error("ReadOrderChase", "Order info no chase, create new one");
        } else {
            Logger.error("ReadOrderChase", chaseInfo.toString());
        }
        // Saved extInfo wins over the argument. For example, GooglePay stored "null|empty" for a
        // missing extInfo, so that marker is what createOrder receives.
        if (chaseInfo.getExtInfo() != null && !chaseInfo.getExtInfo().isEmpty()) {
            extInfo = chaseInfo.getExtInfo();
        }
        if (!chaseInfo.getUuid().equals(SdkConfig.roleId)) {
            Logger.error("ChaseOrder", "Different user");
            return;
        }
        // Without a stored order id, a server order is created first. On success the id is saved
        // with the lock cleared before the purchase is handled. On failure only the lock is
        // cleared.
        if (chaseInfo.getOrderId() == null || chaseInfo.getOrderId().isEmpty()) {
            final OrderInfo chaseInfo0 = chaseInfo;
            String token = LocalStore.getInstance(context).getString("token");
            ApiRequests.createOrder(SdkConfig.roleId, purchase.getSku(), token, extInfo, new ResponseHandler<OrderCreateResponse>() {
                @Override
                public void onFailed(int code, String message) {
                    Logger.error("PAY_GET_ORDER", code + ":" + message);
                    // Reports straight to listener, bypassing messageHandler, so this failure does
                    // not pass through the arg2 dispatch.
                    MSSdk.listener.onFailed(IMSListener.PAY, code, message);
                    BillingManager.getOrCreate(context).saveOrderInfo(purchase.getSku(), chaseInfo0.setLock(false));
                }

                @Override
                public void onSuccess(OrderCreateResponse order) {
                    BillingManager.getOrCreate(context).saveOrderInfo(purchase.getSku(), chaseInfo0.setOrderTime(new Date().toString()).setOrderId(order.order_id).setLock(false));
                    Logger.info("WriteOrderId", chaseInfo0.toString());
                    BillingManager.getOrCreate(context).handlePurchase(purchase, order.order_id);
                }
            });
        } else {
            BillingManager.getOrCreate(context).handlePurchase(purchase, chaseInfo.getOrderId());
            Logger.info("OldOrder", chaseInfo.toString());
        }
    }

    /**
     * Stores two icon resource ids for other classes to read. Both stay 0 until this is called.
     */
    public void setResId(int fbIcon, int messageIcon) {
        this.fbIconResId = fbIcon;
        this.visiterIconResId = messageIcon;
    }

    public int getFbIconResId() {
        return this.fbIconResId;
    }

    public int getVisiterIconResId() {
        return this.visiterIconResId;
    }

    /**
     * Queries in-app SKU details and returns a map from SKU to formatted price. Response code 0 is
     * success. If the list is null, neither callback runs.
     */
    public void getManageSkuPriceInfo(final Context context, final ArrayList<String> skuList, final OnSkuPriceInfoCallback callback) {
        BillingManager.getOrCreate((Activity) context).querySkuDetails(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == 0) {
                    Map<String, String> detailMap = new HashMap<>();
                    if (list != null) {
                        for (SkuDetails details : list) {
                            detailMap.put(details.getSku(), details.getPrice());
                        }
                        callback.onSuccess(detailMap);
                    }
                } else {
                    callback.onField(new Throwable(billingResult.getDebugMessage()));
                }
            }
        });
    }

    /**
     * Opens the URL inside the Facebook app through its facewebmodal link when that app is
     * installed and enabled. Otherwise the plain URL is opened with ACTION_VIEW.
     */
    public void RequestOpenFaceBook(Context context, String url) {
        PackageManager pm = context.getPackageManager();
        Uri rawUri = Uri.parse(url);
        Intent faceBookIntent = null;
        try {
            faceBookIntent = new Intent(Intent.ACTION_VIEW);
            ApplicationInfo info = pm.getApplicationInfo("com.facebook.katana", 0);
            // A disabled Facebook app, like a missing one, falls back to the plain URL.
            if (info.enabled) {
                rawUri = Uri.parse("fb://facewebmodal/f?href=" + url);
                faceBookIntent.setData(rawUri);
                context.startActivity(faceBookIntent);
            } else {
                faceBookIntent.setData(rawUri);
                context.startActivity(faceBookIntent);
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            faceBookIntent.setData(rawUri);
            context.startActivity(faceBookIntent);
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
     * first called getInstance. All game callbacks posted here arrive on that thread.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg2 == 0) {
                int respCode = msg.what;
                String message = (String) msg.obj;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The LOGIN payload is the signed account JSON, whose uuid and username become
                // roleId and username. roleId is also set as the AppsFlyer and Facebook user id.
                if (respCode == IMSListener.LOGIN) {
                    SdkConfig.isInitialized = true;
                    showFloat();
                    Map<String, String> data = (Map) JSON.parseObject(message);
                    SdkConfig.roleId = data.get("uuid");
                    SdkConfig.username = data.get("username");
                    AppsFlyerLib.getInstance().setCustomerUserId(SdkConfig.roleId);
                    AppEventsLogger.setUserID(SdkConfig.roleId);
                    NewUserHelper.getInstance().onLogin();
                }
                // Logout clears isInitialized, so the widget stays hidden and the open methods do
                // nothing until the next login.
                if (respCode == IMSListener.LOGOUT) {
                    SdkConfig.isInitialized = false;
                    hideFloat();
                }
                listener.onSuccess(respCode, message);
                // After each success or failure, the navigation bar is hidden again on mContext,
                // for example once a login screen has closed.
                if (SdkConfig.loginEnabled) {
                    MSSdk.this.hideNav(MSSdk.mContext);
                }
            } else if (msg.arg2 == -1) {
                int respCode = msg.what;
                String message = (String) msg.obj;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                listener.onFailed(respCode, msg.arg1, message);
                if (SdkConfig.loginEnabled) {
                    MSSdk.this.hideNav(MSSdk.mContext);
                }
            } else if (msg.arg2 == -2) {
                listener.onQuit(msg.what, (String) msg.obj);
            } else if (msg.arg2 == 2) {
                Logger.debug("HandleMessage:", "PURCHASES_UPDATE" + ((Purchase) msg.obj).getSku());
                listener.onPurchasesUpdate((Purchase) msg.obj);
            }
        }
    };


    /**
     * Fills floatService once the FloatViewService binding is ready, and clears it on disconnect.
     * The widget methods check for null, so calls made in the meantime are skipped.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            FloatViewService.LocalBinder binder = (FloatViewService.LocalBinder) service;
            floatService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            floatService = null;
            Logger.error("ServiceConnection", "--------------disconnect");
        }
    };
    private int fbIconResId = 0;
    private int visiterIconResId = 0;


    /**
     * Holds the SDK weakly. Each RED_POINT message sends one status request, then queues the next
     * poll 5 minutes later. showFloat, onResume and hideFloat reset or cancel that chain.
     */
    private static final class TaskHandler extends android.os.Handler {
        WeakReference<MSSdk> mfSdkRef;

        TaskHandler(MSSdk sdk) {
            this.mfSdkRef = new WeakReference(sdk);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == RED_POINT_HANDLE_WHAT) {
                ApiRequests.queryPendingOrders(new TypedResponseHandler() {

                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject jo = JSON.parseObject(response);
                                    // A missing data object or msg_cs makes this throw, and the
                                    // catch below logs it. Example: msg_cs 3 shows the dot, and 0
                                    // hides it.
                                    int unreadCount = jo.getJSONObject("data").getInteger("msg_cs");
                                    String banned = jo.getJSONObject("data").getString("banned");
                                    boolean needNotice = false;

                                    if (unreadCount != 0) {
                                        needNotice = true;
                                    }

                                    if (SdkConfig.logoutEnabled) {
                                        FloatViewHelper.getInstance().showDot(needNotice);
                                    } else {
                                        // Service mode assumes floatService is connected here.
                                        TaskHandler.this.mfSdkRef.get().floatService.showDot(needNotice);
                                    }
                                    // "Y" quits the game with BANNED, sent straight to listener
                                    // rather than through messageHandler.
                                    if (banned != null && banned.equals("Y")) {
                                        listener.onQuit(IMSListener.BANNED, "Account be banned");
                                    }
                                } catch (Exception e) {
                                    Logger.error("MSSDK", e.getMessage());
                                }
                                // Outside the try, so Google purchases are re-queried even when
                                // the status response could not be parsed. mContext must be an
                                // Activity.
                                BillingManager.getOrCreate((Activity) mContext).setPurchaseCallback(googlePurchaseListener).queryPurchases();
                            }
                        }
                );
                // 5 * 60 * 1000 = 300000 ms. The next poll is queued as soon as the request is
                // sent, without waiting for its response.
                TaskHandler.this.mfSdkRef.get().taskHandler.sendEmptyMessageDelayed(RED_POINT_HANDLE_WHAT, 5 * 60 * 1000);
            }
        }
    }

    /**
     * Result of getManageSkuPriceInfo. onField receives the billing debug message wrapped in a
     * Throwable.
     */
    public interface OnSkuPriceInfoCallback {

        void onSuccess(Map<String, String> skuPriceInfoMap);

        void onField(Throwable throwable);
    }
}
