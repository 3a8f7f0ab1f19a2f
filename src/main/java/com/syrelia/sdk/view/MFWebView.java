/*
 * A WebView set up for the SDK's web and payment pages, with JavaScript, zoom, multiple windows,
 * DOM storage and an app cache turned on. Its view client shows and hides the SDK's shared
 * MSSdk.mProgressDialog as pages load, and sends sms links and one payment host to outside apps.
 * Its chrome client adds popup windows as child MFWebViews inside the page that opened them and
 * removes them on close. For file inputs it launches a chooser of gallery images plus a camera
 * capture, with request code 9001. The pending file callback and the photo path are static fields,
 * so every MFWebView shares them and they outlive any one instance.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syrelia.sdk.MSSdk;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MFWebView extends WebView {
    public static ValueCallback<Uri> uploadCallback;

    /**
     * Holds the page's pending file-input callback. onShowFileChooser answers any earlier one with
     * null before replacing it, so an unanswered request is cancelled rather than left waiting.
     */
    public static ValueCallback<Uri[]> filePathCallback;
    /**
     * Path of the camera output file with a "file:" prefix. It is set again each time the chooser
     * is launched with a camera option.
     */
    public static String imageFilePath;
    private MSActivity activity;

    public MFWebView(Context context) {
        super(context);
        // The context must be an MSActivity; the file chooser launches from it.
        activity = (MSActivity)context;
        initWebSettings();
    }

    /**
     * Creates img_<yyyyMMdd_HHmmss>_<unique>.jpg in the public Pictures directory. createTempFile
     * adds the unique part, so two captures in the same second do not clash.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void initWebSettings() {
        // A scale of 100 means 100 percent. Multiple windows together with JavaScript window
        // opening send window.open calls to onCreateWindow. The app cache is capped at 1024*1024*8
        // = 8,388,608 bytes in the app's cache directory.
        setInitialScale(100);
        setWebChromeClient(new MFWebChromeClient());
        setWebViewClient(new MFWebViewClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSupportZoom(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setLightTouchEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheMaxSize(1024*1024*8);

        String appCachePath = getContext().getCacheDir().getAbsolutePath();
        getSettings().setAppCachePath(appCachePath);
        getSettings().setAllowFileAccess(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setLoadWithOverviewMode(true);

    }

    public class MFWebViewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            // Makes sure network images are not blocked once the page has finished loading.
            getSettings().setBlockNetworkImage(false);
            super.onPageFinished(view, url);

            // mProgressDialog must already exist: only onCloseWindow checks it for null.
            if(MSSdk.mProgressDialog.isShowing()){
                MSSdk.mProgressDialog.dismiss();
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(!MSSdk.mProgressDialog.isShowing()){
                MSSdk.mProgressDialog.show();
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // the default implementation cancels the load
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true stops the WebView from loading these URLs itself;
            // FLAG_ACTIVITY_NEW_TASK lets the start run from the view's context. Every other URL
            // returns false and loads in place.
            if(url.startsWith("sms")){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
                return true;
            }else if(url.startsWith("https://web-pay.line.me")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
                return true;
            }
            return false;
        }

    }
    public class MFWebChromeClient extends WebChromeClient{

        /**
         * The new MFWebView fills the opener and is remembered as popupView. It reaches WebView
         * through the transport, and sendToTarget must come after setWebView so the new window
         * loads into it.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
            WebView newWebView = new MFWebView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupView = newWebView;
            view.addView(newWebView, params);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow (WebView view) {
            // popupView belongs to the client of the page that opened the popup. A popup closing
            // itself arrives at its own client, where popupView is null, and is handled by the
            // branch below.
            if (popupView != null) {
                popupView.setVisibility(View.GONE);
                view.removeView(popupView);
            } else if (view.getParent() instanceof WebView) {
                // A popup closing itself: it sits in the web view that opened it.
                view.setVisibility(View.GONE);
                ((WebView) view.getParent()).removeView(view);
            }
            if(MSSdk.mProgressDialog != null){
                MSSdk.mProgressDialog.dismiss();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Reaching 100 hides the shared dialog, and any lower value shows it if it is hidden,
            // in line with onPageStarted and onPageFinished.
            if(newProgress == 100){
                MSSdk.mProgressDialog.dismiss();
            }else {
                if(!MSSdk.mProgressDialog.isShowing()){
                    MSSdk.mProgressDialog.show();
                }
            }
            super.onProgressChanged(view, newProgress);
        }
        public WebView popupView = null;

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            if (MFWebView.filePathCallback != null) {
                MFWebView.filePathCallback.onReceiveValue(null);
            }
            MFWebView.filePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only if some app can handle image capture and the
            // output file could be created. Otherwise takePictureIntent ends up null.
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Create the File where the photo should go

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    String errorMsg = "Image file creation failed" + ex;
                    com.syrelia.sdk.utils.Logger.error("MFWEB", errorMsg);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    imageFilePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra("PhotoPath", imageFilePath);
                    // EXTRA_OUTPUT makes the camera write the full image to the file created
                    // above.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // The gallery picker is the main choice and the camera goes in as an extra initial
            // intent. An empty array means the chooser shows the gallery only.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Returning true tells the WebView that filePathCallback will be answered. The result
            // arrives at the activity with request code 9001.
            MFWebView.this.activity.startActivityForResult(chooserIntent, 9001);

            return true;
        }
    }


}
