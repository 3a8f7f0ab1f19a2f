/*
 * Builds the float's web page inside MSActivity. It inflates the mf_view_web layout into itself,
 * puts an MFWebView beneath the layout's other children, and makes the back button finish the
 * activity. It then loads one of three ApiUrls addresses, picked by kind.
 */
package com.syrelia.sdk.floatwindow;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.syrelia.sdk.api.ApiUrls;
import com.syrelia.sdk.view.MFWebView;
import com.syrelia.sdk.view.MSActivity;

/**
 * The page opened from the float: user centre, help or feedback, chosen by the kind string
 * that FloatViewHelper puts in MSActivity's "R" extra.
 */
public class FloatWindowView extends FrameLayout {

    public static final String KIND_USER_CENTER = "user_center";
    public static final String KIND_HELP = "help";
    public static final String KIND_FEEDBACK = "feedback";

    private MSActivity activity;
    private MFWebView webView;

    public FloatWindowView(Context context, MSActivity activity, String kind) {
        super(context);
        this.activity = activity;
        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();
        // Inflating with this view as root attaches the layout to it and returns that root, so
        // layout is this FrameLayout.
        FrameLayout layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);
        // MFWebView casts its context to MSActivity.
        webView = new MFWebView(activity);
        // Index 0 puts the web view behind the inflated children, so the back button stays visible
        // on top.
        layout.addView(webView, 0);
        layout.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindowView.this.activity.finish();
            }
        });
        String url;
        // Any kind other than feedback or help, null included, falls back to the user centre URL.
        if (KIND_FEEDBACK.equals(kind)) {
            url = ApiUrls.customerServiceUrl;
        } else if (KIND_HELP.equals(kind)) {
            url = ApiUrls.facebookPageUrl;
        } else {
            url = ApiUrls.userCenterUrl;
        }
        // The URL is read from ApiUrls once, here, so a value set later does not reach a page that
        // is already open.
        webView.loadUrl(url);
    }
}
