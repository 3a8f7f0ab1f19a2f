/*
 * Hosts a login web page and takes its result through a JavaScript bridge named "Morefun". The
 * constructor inflates the shared web layout into this view, puts an MFWebView beneath the
 * layout's other children, wires the back button and loads the login URL with the app id appended.
 * When the page calls FB_Login, the bridge closes the hosting activity and asks the server for the
 * account's info. On success it stores the token and account, runs the new-user hook when flagged,
 * then starts MSSdk auto-login; on failure it hands the error to MSSdk.LoginFail.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.syrelia.sdk.ApiRequests;
import com.syrelia.sdk.IMSListener;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.model.LoginResponse;
import com.syrelia.sdk.stats.NewUserHelper;
import com.syrelia.sdk.api.ApiUrls;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.utils.AccountStore;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FbLoginView extends FrameLayout {
    private MFWebView webView;
    private MSActivity activity;
    private Context context;
    private String packageName;
    private Resources resources;
    private FrameLayout rootLayout;

    public FbLoginView(Context context, MSActivity activity) {
        super(context);
        this.activity = activity;
        this.context = context;
        initView();
    }

    public void initView() {
        resources = getContext().getResources();
        packageName = getContext().getPackageName();
        // With a non-null root, inflate attaches the layout to this view and returns that root, so
        // rootLayout is this FbLoginView itself and not the inflated child.
        rootLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);
        webView = new MFWebView(getContext());
        // Index 0 puts the web view at the back, so the back button from the inflated layout stays
        // drawn above the page.
        rootLayout.addView(webView, 0);
        rootLayout.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the activity, records "fail" under "status" in the private "info"
                // preferences, then reports login failure code 106 with the JSON
                // {"status":"fail"}; a JSONException from put is only printed.
                activity.finish();
                try {
                    SharedPreferences sp = MSSdk.mContext.getSharedPreferences("info", Context.MODE_PRIVATE);
                    sp.edit().putString("status", "fail").commit();
                    JSONObject jo = new JSONObject();
                    jo.put("status", "fail");
                    String data = jo.toString();
                    MSSdk.mfContext.callback.onFailed(IMSListener.LOGIN, 106, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Only methods marked @JavascriptInterface are reachable from the page, and the object is
        // added before loadUrl so the first page load can see it.
        webView.addJavascriptInterface(new FbLoginBridge(), "Morefun");
        String url = ApiUrls.getMobileFacebookUrl() + "?app_id=" + MSSdk.mfContext.appId;
        Logger.debug("FBLoginView", "----" + url);
        webView.loadUrl(url);
    }

    private class FbLoginBridge {
        @JavascriptInterface
        public void FB_Login(final String account, String str2, String str3) {
            activity.finish();
            // Only the account argument is sent; the other two values from the page are not used.
            ApiRequests.queryAccountInfo(account, new ResponseHandler<LoginResponse>() {
                @Override
                public void onFailed(int errorCode, String msg) {
                    activity.finish();
                    MSSdk.getInstance().LoginFail(errorCode, msg);
                }

                @Override
                public void onSuccess(LoginResponse result) {
                    // Appending "" turns the token into a String whatever its type, so a null
                    // token is stored as the text "null".
                    LocalStore.getInstance(FbLoginView.this.getContext()).putString("token", result.token + "");
                    // This flow has no password, so a fixed marker string is stored in its place
                    // alongside the account.
                    AccountStore.save(context, account, "FB_LOGIN_PASSWORD");
                    // isNew equal to 1 is the only value that triggers the new-user hook; any
                    // other value skips it.
                    if (result.isNew == 1) {
                        NewUserHelper.getInstance().onNewUser(context);
                    }
                    // Auto-login runs only after the token has been written above.
                    MSSdk.getInstance().AutoLogin(FbLoginView.this.getContext(), null);
                }
            });
        }
    }
}
