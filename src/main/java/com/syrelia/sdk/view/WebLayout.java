/*
 * Hosts an MFWebView payment page inside a layout found by name, and keeps the product, amount and
 * extra of the pending payment. The page reaches the SDK through JsBridge, exposed to JavaScript
 * as "Morefun". Through it the page can report success, open a URL outside the app, hand off to
 * MSSdk.GooglePay, or start an Amazon purchase. The back button closes the page and reports a PAY
 * failure. Results go to MSSdk.mfContext.callback, which must be set before this view is built.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.amazon.device.iap.PurchasingService;
import com.syrelia.sdk.IMSListener;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.amazon.AmazonOrderState;

public class WebLayout extends FrameLayout {

    private String url;
    private MFWebView webView;
    private MSActivity activity;
    private Context context;
    private FrameLayout layout;
    private Resources resources;
    private String packageName;
    private String payProductId;
    private String payExtra;
    private String payAmount;

    public WebLayout(Context context, MSActivity activity, String url, String payProductId, String payAmount, String payExtra) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.url = url;
        this.payProductId = payProductId;
        this.payExtra = payExtra;
        this.payAmount = payAmount;
        initView();
    }

    public void initView(){
        resources = getContext().getResources();
        packageName = getContext().getPackageName();
        layout = (FrameLayout) LayoutInflater.from(getContext()).inflate(resources.getIdentifier("mf_view_web", "layout", packageName), this);

        webView = new MFWebView(getContext());

        // Index 0 puts the web view beneath the layout's other children, so the back button stays
        // on top.
        layout.addView(webView, 0);

        layout.findViewById(resources.getIdentifier("back", "id", packageName)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                if(MSSdk.mProgressDialog.isShowing()) {
                    MSSdk.mProgressDialog.dismiss();
                }
                // Leaving by back reports PAY failure with code 208.
                MSSdk.mfContext.callback.onFailed(IMSListener.PAY, 208, "fail");
            }
        });

        // Registered before loadUrl so the first page already sees "Morefun". Methods marked
        // @JavascriptInterface are called on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new JsBridge(), "Morefun");
        webView.loadUrl(url);
    }

    private class JsBridge{

        /**
         * gameData is ignored. Success is reported before the activity is finished.
         */
        @JavascriptInterface
        public void onClose(String gameData){
            MSSdk.mfContext.callback.onSuccess(IMSListener.PAY, "success");
            activity.finish();
        }

        @JavascriptInterface
        public void onActivateBrowser(String gameData){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri url = Uri.parse(gameData);
            intent.setData(url);
            WebLayout.this.context.startActivity(intent);
            activity.finish();
        }

        @JavascriptInterface
        public void onCallGooglePay(String gameData) {
            // The payment uses the product, amount and extra given to the constructor, not
            // anything sent by the page.
            MSSdk.getInstance().GooglePay(WebLayout.this.context, payProductId, payAmount, payExtra);
            
            activity.finish();
        }

        @JavascriptInterface
        public void onCallAmazonPay(String gameData) {
            // Uses AmazonOrderState.productId, not payProductId, and leaves the activity open.
            // Only the request id is logged here.
            String requestId = PurchasingService.purchase(AmazonOrderState.productId);
            Log.d("Amazon", "onBuyOrangeClick: requestId (" + requestId + ")");
        }
    }
}
