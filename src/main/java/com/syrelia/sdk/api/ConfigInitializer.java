/*
 * Runs the SDK's init handshake: it posts the app id, device type, app version and SDK version to
 * /rest/v2/init on every host in baseUrls at once, through one request queue. The first successful
 * reply sets ApiUrls' base URL to that host and stores the InitData. It then copies the page URLs
 * and notice settings into static fields, reports INIT through the SDK callback and cancels the
 * other requests. Transport failures send the whole batch again, counted in the static retryCount
 * that requestInit(true) resets.
 */
package com.syrelia.sdk.api;

import lib.http.client.HttpMethod;
import lib.http.client.NetworkFactory;
import lib.http.client.rest.HttpRequest;
import lib.http.client.rest.OnResponseListener;
import lib.http.client.rest.RequestQueue;
import lib.http.client.rest.Response;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.syrelia.sdk.IMSListener;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.SdkConfig;
import com.syrelia.sdk.model.InitData;
import com.syrelia.sdk.model.NoticeConfig;
import com.syrelia.sdk.response.ApiResponse;
import com.syrelia.sdk.utils.AppMetaData;
import com.syrelia.sdk.utils.Logger;
import com.syrelia.sdk.utils.PackageInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigInitializer {

    /**
     * Shared across all retries and all hosts. With one host, the first attempt plus five retries
     * means the sixth failure reports code 201.
     */
    private static int retryCount = 0;

    /**
     * A request's index in this list is its what value, which onSucceed uses to look up the host
     * again.
     */
    private static List<String> baseUrls = new ArrayList<String>() {{
        add("https://api.service.example");
    }};

    public static void requestInit(boolean reset) {
        // Only a reset call clears the count and applies the manifest API root, which replaces the
        // first host. Because the list is static, the replacement stays for later calls.
        if (reset) {
            retryCount = 0;
            String apiRoot = AppMetaData.getMetaData(MSSdk.mContext, ApiUrls.API_ROOT_KEY);
            if (!TextUtils.isEmpty(apiRoot)) {
                baseUrls.set(0, apiRoot);
            }
        }
        final RequestQueue batch = NetworkFactory.newRequestQueue(baseUrls.size());

        for (int i = 0; i < baseUrls.size(); i++) {
            final String baseUrl = baseUrls.get(i);
            Logger.debug("INIT", "-" + baseUrl);
            Map<String, Object> form = new HashMap<String, Object>();
            form.put("app_id", MSSdk.mfContext.appId);
            form.put("device_type", "0");
            form.put("version", PackageInfoUtils.getVersionName(MSSdk.mContext));
            form.put("sdk_version", SdkConfig.sdkVersion);
            HttpRequest<String> request = NetworkFactory.createStringRequest(baseUrl + "/rest/v2/init", HttpMethod.POST);
            request.add(form);
            // Index i is passed as what so that each callback knows which host it belongs to.
            batch.add(i, request, new OnResponseListener<String>() {

                // request started
                @Override
                public void onStart(int what) {
                    if (MSSdk.mProgressDialog != null && !MSSdk.mProgressDialog.isShowing()) {
                        MSSdk.mProgressDialog.show();
                    }
                }

                // request finished
                @Override
                public void onFinish(int what) {
                    if (MSSdk.mProgressDialog != null) {
                        MSSdk.mProgressDialog.dismiss();
                    }
                }

                // request succeeded
                @Override
                public void onSucceed(int what, Response<String> response) {
                    try {
                        // Runs before parsing, so the answering host becomes the base URL even
                        // when the status is not success or parsing throws.
                        ApiUrls.setBaseUrl(baseUrls.get(what));

                        String body = response.get();
                        Logger.debug("INTI", body);
                        ApiResponse<InitData> r = JSON.parseObject(body,new TypeReference<ApiResponse<InitData>>(){});
                        if (r.status != null && r.status.equals("success")) {
                            InitData datas = r.data;
                            SdkConfig.storage.save("init", datas);
                            ApiUrls.facebookPageUrl = r.data.facebook_page;
                            ApiUrls.customerServiceUrl = datas.customer;
                            ApiUrls.userCenterUrl = datas.user_center;

                            // Reading the notice fields throws if the reply has no notice object;
                            // the catch below then reports code 202.
                            NoticeConfig.content = r.data.notice.content;
                            NoticeConfig.href = r.data.notice.href;
                            NoticeConfig.force = r.data.notice.force;
                            NoticeConfig.csCtrl = r.data.cs_ctrl;

                            Logger.debug("U:", baseUrls.get(what));
                            MSSdk.mfContext.callback.onSuccess(IMSListener.INIT, "success");
                        } else {
                            // A status other than success reports code 203 with the server
                            // message, which becomes the text "null" when absent.
                            MSSdk.mfContext.callback.onFailed(IMSListener.INIT, 203, "" + r.message);
                        }
                        // Cancels the requests still pending on the other hosts. This step is
                        // skipped when an exception jumps to the catch.
                        batch.cancelAll();
                    } catch (Exception ex) {
                        Logger.debug("INTI", ex.getMessage());
                        MSSdk.mfContext.callback.onFailed(IMSListener.INIT, 202, "fail config!");
                    }
                }

                // request failed: retry up to five times
                @Override
                public void onFailed(int what, Response<String> response) {
                    if (MSSdk.mProgressDialog != null) {
                        MSSdk.mProgressDialog.dismiss();
                    }
                    retryCount++;
                    if (retryCount <= 5) {
                        // Sends to every host again with reset false, so the manifest root is not
                        // read again and the count keeps growing.
                        requestInit(false);
                    } else {
                        MSSdk.mfContext.callback.onFailed(IMSListener.INIT, 201, "network exception!");
                    }
                }
            });
        }
    }
}
