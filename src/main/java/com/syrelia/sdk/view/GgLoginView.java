/*
 * Hosts a login web page in an MFWebView and takes its result through a JavaScript bridge named
 * "Morefun". Compared with FbLoginView it enables DOM storage, blocks mixed content on API 21 and
 * up, sends a desktop browser user agent and loads the passport URL without an app id. When the
 * page calls GG_Login, the bridge checks the account with the server, closes the activity on
 * either outcome, and on success stores the token, runs the new-user hook when flagged and starts
 * MSSdk auto-login. The back button only reports failure to the app's listener.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.syrelia.sdk.ApiRequests;
import com.syrelia.sdk.IMSListener;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.model.LoginResponse;
import com.syrelia.sdk.stats.NewUserHelper;
import com.syrelia.sdk.api.ApiUrls;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.utils.LocalStore;

import org.json.JSONException;
import org.json.JSONObject;

public class GgLoginView extends FrameLayout {


    /**
     * Inner class so its callbacks can reach activity and context of the enclosing view.
     */
    private class GgLoginBridge {
        @JavascriptInterface
        public void GG_Login(String accountId, String str2, String str3) {
            // Only the account id is sent; the other two values from the page are not used.
            ApiRequests.checkAccount(accountId, new ResponseHandler<LoginResponse>() {
                @Override
                public void onFailed(int errorCode, String msg) {
                    activity.finish();
                    MSSdk.getInstance().LoginFail(errorCode, msg);
                }

                @Override
                public void onSuccess(LoginResponse result) {
                    // The activity is closed before the token is stored and auto-login starts.
                    activity.finish();
                    // Appending "" makes the token a String; a null token is stored as the text
                    // "null".
                    LocalStore.getInstance(GgLoginView.this.getContext()).putString("token", result.token + "");
                    if (result.isNew == 1) {
                        NewUserHelper.getInstance().onNewUser(context);
                    }
                    MSSdk.getInstance().AutoLogin(GgLoginView.this.getContext(), null);
                }
            });
        }
    }

    private MFWebView webView;
    private MSActivity activity;
    private Context context;
    private String packageName;
    private Resources resources;
    private FrameLayout rootLayout;

    public GgLoginView(Context context, MSActivity activity) {
        super(context);
        this.activity = activity;
        this.context = context;
        initView();
    }

    public void initView() {
        resources = getContext().getResources();
        packageName = getContext().getPackageName();
        rootLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);
        webView = new MFWebView(getContext());
        // Lets the page's scripts use localStorage and sessionStorage, which are off by default in
        // a WebView.
        webView.getSettings().setDomStorageEnabled(true);
        // setMixedContentMode exists only from API 21, hence the guard; NEVER_ALLOW stops an https
        // page from loading http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        rootLayout.addView(webView, 0);
        rootLayout.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports failure code 106 with {"status":"fail"}; unlike FbLoginView it writes
                // nothing to the "info" preferences.
                activity.finish();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "fail");
                    String data = jsonObject.toString();
                    MSSdk.mfContext.callback.onFailed(IMSListener.LOGIN, 106, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The desktop Firefox user agent makes the server answer as it would to that browser
        // instead of to a mobile WebView.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:46.0) Gecko/20100101 Firefox/46.0");
        // The bridge is added before loadUrl so the first page load can call it.
        webView.addJavascriptInterface(new GgLoginBridge(), "Morefun");
        webView.loadUrl(ApiUrls.getGooglePassportUrl());
    }
}
