/*
 * Builds and sends the SDK's HTTP calls: sign-up, login, auto-login, account lookups and changes,
 * order creation, purchase verification and error reports, plus a separately tokenized init/event
 * pair. Most methods follow one path: put fields into a HashMap, add a signature from Crypto.sign
 * over the fields put so far, wrap the map in a string request from NetworkFactory, and pass it to
 * the NetworkClient singleton with a numeric first argument and a listener wrapping the caller's
 * handler. State is only read from MSSdk.mfContext (appId, serverName), SdkConfig (uaid, username,
 * deviceType) and LocalStore. The exception is initXtj, which writes the xtj_token that
 * reportServerEntered later sends.
 */
package com.syrelia.sdk;

import lib.http.client.NetworkFactory;
import lib.http.client.HttpMethod;
import lib.http.client.rest.HttpRequest;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrelia.sdk.network.NetworkClient;
import com.syrelia.sdk.api.ApiUrls;
import com.syrelia.sdk.response.JsonResponseListener;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.response.SilentResponseListener;
import com.syrelia.sdk.response.StringResponseListener;
import com.syrelia.sdk.response.TypedResponseHandler;
import com.syrelia.sdk.utils.Crypto;
import com.syrelia.sdk.utils.DeviceInfo;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.utils.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and the class keeps no fields, so each call builds its own map and
 * request.
 */
public class ApiRequests {

    /**
     * Register new user account
     */
    public static void register(String account, String password, String cPassword, String email,
                                String deviceId, ResponseHandler handler){
        Map<String , Object> params = new HashMap<>();
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("account", account);
        params.put("password", password);
        params.put("confirm_password", cPassword);
        params.put("email", email);
        params.put("device_id", deviceId);
        params.put("uaid", SdkConfig.uaid);
        // Crypto.sign receives the map before this put runs, so the signature covers the seven
        // fields above but not itself; a field added after this line would be sent without being
        // in the signed map.
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getSignupUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(3, req, new JsonResponseListener(handler));
    }

    /**
     * Update user account info
     * @param account account id
     * @param email email
     * @param name username
     * @param handler response handler
     */
    public static void updateAccountInfo(String account, String email, String name, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        // device_type is fixed at "0" here, while createOrder sends SdkConfig.deviceType.
        params.put("device_type", "0");
        params.put("email", email);
        params.put("name",  name);
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("uaid", SdkConfig.uaid);
        params.put("signature", Crypto.sign(params));
        // The endpoint is ApiUrls.getFacebookLoginUrl(); changeAccountInfo sends the same fields
        // to getGoogleLoginUrl().
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getFacebookLoginUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(70, req, new JsonResponseListener(handler));
    }

    /**
     * Reset user's password
     * @param email email address
     * @param handler response handler
     */
    public static void requestPasswordReset(String email, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        // Only email is put and signed; no app_id or uaid is sent.
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getResetPasswordUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(3, req, new JsonResponseListener(handler));
    }

    /**
     * Posts app_id, device_id and uaid, signed, to the try-login URL and reports through a
     * JsonResponseListener.
     */
    public static void queryDeviceAccount(String deviceId, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("device_id", deviceId);
        params.put("uaid", SdkConfig.uaid);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getTryLoginUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(7, req, new JsonResponseListener(handler));
    }

    /**
     * Verify google purchases
     * @param jsonString original purchase json
     * @param sign purchase signature
     * @param orderId order id
     * @param handler response handler
     */
    public static void verifyGooglePurchase(String jsonString, String sign, String orderId, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("originalJson", jsonString);
        // signatures carries the caller's purchase signature and is a separate key from signature,
        // which holds this request's own Crypto.sign value.
        params.put("signatures", sign);
        params.put("order_id",  orderId);
        // s carries the server name from MSSdk.mfContext.
        params.put("s",  MSSdk.mfContext.serverName);
        params.put("app_id",  MSSdk.mfContext.appId);
        params.put("signature",  Crypto.sign(params));

        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getGooglePlayNotifyUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(9, req, new SilentResponseListener(handler));
    }


    /**
     * Same fields in the same order as updateAccountInfo, including the fixed device_type, but
     * posted to ApiUrls.getGoogleLoginUrl().
     */
    public static void changeAccountInfo(String account, String email, String name, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("device_type", "0");
        params.put("email", email);
        params.put("name",  name);
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("uaid", SdkConfig.uaid);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getGoogleLoginUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(70, req, new JsonResponseListener(handler));
    }
    /**
     * Login with a pre-existed account
     * @param account account or email
     * @param password password
     * @param handler response handler
     */
    public static void login(String account, String password, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("account", account);
        params.put("password", password);
        // The signature covers only app_id, account and password.
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getSigninUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(5, req, new JsonResponseListener(handler));
    }

    /**
     * Check if account existed
     * @param accountId account id
     * @param handler response handler
     */
    public static void checkAccount(String accountId, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("account", accountId);
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("signature", Crypto.sign(params));

        // Posted to ApiUrls.getGooglePassportUrl().
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getGooglePassportUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(70, req, new JsonResponseListener(handler));
    }


    /**
     * Auto login with session token
     * @param context context
     * @param token session token
     * @param handler callback
     */
    public static void autoLogin(Context context, String token, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        // The device id is read through MSSdk.mContext, not the context argument, which is used
        // only for the LocalStore lookup below.
        params.put("dv_id", DeviceInfo.getAndroidId(MSSdk.mContext));
        params.put("uaid", SdkConfig.uaid);
        // Sent as "1" when DeviceInfo.isVpnConnected() returns true, otherwise "0".
        params.put("vpn_status", DeviceInfo.isVpnConnected() ? "1" : "0");
        params.put("signature", Crypto.sign(params));
        // The FCM token is read after signing, so when it is added it is sent but was not in the
        // map Crypto.sign received.
        String fcm = LocalStore.getInstance(context).getString("fcm_token");
        // A null or empty stored token leaves the fcm_token field out entirely.
        if((fcm != null) && !fcm.equals("")){
            params.put("fcm_token", fcm);
        }

        // The logged value can be null when no token is stored.
        Logger.debug("AutoLogin", "fcm=====|" + fcm);

        // The request goes to ApiUrls.getApiRoot() itself rather than a named endpoint getter.
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getApiRoot(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(6, req, new JsonResponseListener(handler));
    }


    /**
     * Fetches the notice list
     * @param handler callback
     */
    public static void fetchNoticeList(ResponseHandler handler){
        // A GET with no fields and no signature.
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getOrderIdUrl(), HttpMethod.GET);
        NetworkClient.getInstance().request(8, req, new JsonResponseListener(handler));
    }

    /**
     * Posts account, app_id and uaid, signed, to ApiUrls.getFacebookPassportUrl().
     */
    public static void queryAccountInfo(String account, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("uaid", SdkConfig.uaid);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getFacebookPassportUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(70, req, new JsonResponseListener(handler));
    }

    /**
     * Takes a TypedResponseHandler, unlike the ResponseHandler the other methods accept.
     */
    public static void queryPendingOrders(TypedResponseHandler handler){
        // Parameters go in the query string: username passes through Uri.encode, so "a b&c" is
        // sent as "a%20b%26c", while appId is appended unencoded. No signature is added.
        String url = ApiUrls.getMessagesUrl() + "?app_id=" + MSSdk.mfContext.appId + "&username=" + Uri.encode(SdkConfig.username);
        HttpRequest<String> req = NetworkFactory.createStringRequest(url, HttpMethod.GET);
        NetworkClient.getInstance().request(9, req, new SilentResponseListener(handler));
    }


    /**
     * Verify amazon receipt
     * @param userId userId
     * @param receiptId receipt id
     * @param orderId order id
     * @param handler callback
     */
    public static void submitReceipt(String userId, String receiptId, String orderId, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        // No app_id is sent; s carries the server name instead.
        params.put("user", userId);
        params.put("receiptId", receiptId);
        params.put("orderId",  orderId);
        params.put("s", MSSdk.mfContext.serverName);
        params.put("signature", Crypto.sign(params));

        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getAmazonNotifyUrl(), HttpMethod.POST);
        req.add(params);
        // The reply goes through a StringResponseListener, unlike the JSON and silent listeners
        // used elsewhere.
        NetworkClient.getInstance().request(9, req, new StringResponseListener(handler));
    }

    /**
     * Create an order
     * @param uuid uuid
     * @param productId product Id
     * @param token login token
     * @param payload extra info sent with the order
     * @param handler handler callback
     */
    public static void createOrder(String uuid, String productId, String token, String payload, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("product_id", productId);
        // Comes from SdkConfig.deviceType, which starts as "0".
        params.put("device_type", SdkConfig.deviceType);
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("token", token);
        // The caller's payload is sent under extInfo.
        params.put("extInfo", payload);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getCreateOrderUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(10, req, new JsonResponseListener(handler));
    }

    /**
     * Report a failed purchase
     * @param jsonString original purchase json
     * @param sign purchase signature
     * @param orderId order id
     * @param time time of the error in milliseconds
     * @param errorMessage error detail
     * @param handler callback
     */
    public static void reportPurchaseError(String jsonString, String sign, String orderId, long time, String errorMessage, ResponseHandler handler){
        Map<String, Object> params = new HashMap<>();
        params.put("originalJson", jsonString);
        params.put("signatures", sign);
        params.put("order_id",  orderId);
        params.put("error_detail",  errorMessage);
        // A new SimpleDateFormat per call, using the device's default time zone; time is epoch
        // milliseconds, so the field reads as local year-month-day hour:minute:second.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        params.put("occured_time", df.format(new Date(time)));
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("signature", Crypto.sign(params));
        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getLogUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(11, req, new SilentResponseListener(handler));
    }

    /**
     * Fetches and stores an xtj_token once: only a non-null stored token skips the request, so
     * until a response with messageCode 1200 saves one, each call sends it again. Unlike most
     * calls here, no signature is added.
     */
    public static void initXtj(){
        String token = LocalStore.getInstance(MSSdk.mContext).getString("xtj_token");
        if(token != null){
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", MSSdk.mfContext.appId);
        params.put("device_type", "0");
        params.put("device_id", DeviceInfo.getAndroidId(MSSdk.mContext));
        if(ApiUrls.isDebugEnabled){
            params.put("platform", "-1");
        }else{
            params.put("platform", "4");
        }

        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getInitUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(112, req, new SilentResponseListener(new ResponseHandler<String>() {
            @Override
            public void onSuccess(String response) {
                // Parse errors, including a missing data object, are caught and dropped, leaving
                // no token stored.
                try{
                    Logger.debug("XTJ_init", response);
                    JSONObject jsonObject = JSON.parseObject(response);
                    // Any other messageCode leaves the store unchanged.
                    if(jsonObject.getIntValue("messageCode") == 1200){
                        JSONObject data = jsonObject.getJSONObject("data");
                        String token = data.getString("token");
                        LocalStore.getInstance(MSSdk.mContext).putString("xtj_token", token);
                    }
                }catch (Exception e){}

            }
        }));
    }

    /**
     * Reports an "entered" event: the four values are serialized by fastjson into one JSON string
     * under data, sent with the stored xtj_token and no signature. The token is whatever initXtj
     * saved, so it is present only once that response has been handled.
     */
    public static void reportServerEntered(String username, String serv_id, String serv_name, String serv_new){
        Map<String, Object> data = new HashMap<>();
        data.put("username", username);
        data.put("server_id", serv_id);
        data.put("server_name", serv_name);
        data.put("serv_new", serv_new);
        String token = LocalStore.getInstance(MSSdk.mContext).getString("xtj_token");

        Map<String, Object> params = new HashMap<>();
        params.put("event", "entered");
        params.put("data", JSON.toJSONString(data));
        params.put("token", token);

        HttpRequest<String> req = NetworkFactory.createStringRequest(ApiUrls.getEventUrl(), HttpMethod.POST);
        req.add(params);
        NetworkClient.getInstance().request(113, req, new SilentResponseListener(new ResponseHandler<String>() {
            @Override
            public void onSuccess(String response) {
                // The response is only logged; nothing is parsed or stored.
                Logger.debug("XTJ_EVENT", response);
            }
        }));
    }
}
