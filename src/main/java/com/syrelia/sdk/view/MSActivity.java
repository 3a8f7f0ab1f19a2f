/*
 * The single host activity for the SDK's screens. onCreate makes a full-screen, translucent,
 * title-less window, installs a FrameLayout as its only content and chooses the first screen from
 * the "V" intent extra; showView then swaps the one child of that frame. On create it saves
 * MSSdk.mProgressDialog and replaces it with a dialog bound to this activity, and finish puts the
 * saved one back. onActivityResult forwards every result to the Facebook callback manager, then
 * handles Google sign-in for request 1009 and the web file chooser for request 9001.
 */
package com.syrelia.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.syrelia.sdk.ApiRequests;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.model.LoginResponse;
import com.syrelia.sdk.stats.NewUserHelper;
import com.syrelia.sdk.floatwindow.FloatWindowView;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.utils.DeviceInfo;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.utils.PermissionHelper;

public class MSActivity extends Activity {
    /**
     * The only content view; showView keeps at most one child in it.
     */
    private FrameLayout contentFrame;
    /**
     * Public so other code can start sign-in with it; set only when the launch extra is 101.
     */
    public GoogleSignInClient googleSignInClient;
    /**
     * The progress dialog that MSSdk held before this activity replaced it, restored in finish.
     */
    private ProgressDialogHelper savedProgressDialog;

    @Override
    public void finish() {
        super.finish();
        // Puts back the dialog saved in onCreate, so MSSdk does not keep a dialog tied to this
        // finishing activity.
        MSSdk.mProgressDialog = this.savedProgressDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded for every request code and before the codes below are checked, so Facebook
        // results are handled whatever else matches.
        CallbackManager callbackManager = LoginView.callbackManager;
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // These request codes must match the ones used where the sign-in and file chooser intents
        // are started.
        if (requestCode == 1009) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.i("GOOGLE LOGIN RESULT", data == null || data.getDataString() == null ? "null" : data.getDataString());
            handleSignInResult(result);
        } else if (requestCode == 9001) {
            handleFileChooserResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Each change of system UI visibility, such as bars shown again after a swipe, hides
        // navigation once more.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                MSSdk.getInstance().hideNav(MSActivity.this);
            }
        });
        // The current dialog is saved before being replaced; swapping the two lines would save the
        // new dialog and lose the old one.
        this.savedProgressDialog = MSSdk.mProgressDialog;
        MSSdk.mProgressDialog = ProgressDialogHelper.create(this);
        this.contentFrame = new FrameLayout(this);
        this.contentFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch that reaches the frame itself, so taps on
                // empty area around the shown view do nothing.
                return true;
            }
        });
        setContentView(this.contentFrame);
        // Must follow setContentView, because the adjuster reads the first child of the content
        // view.
        KeyboardLayoutAdjuster.attach(this);
        // ARGB colour: alpha 0x50 over black gives a partly transparent dark backdrop behind the
        // SDK views.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x50000000));
        MSSdk.getInstance().hideNav(this);
        // -1 is used when the extra is absent, which falls to the default branch and finishes the
        // activity.
        handleLaunchAction(getIntent().getIntExtra("V", -1));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Left empty so the back key never closes the activity; only the views' own buttons do.
     */
    @Override
    public void onBackPressed() {
    }

    public void showView(View view) {
        this.contentFrame.removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.contentFrame.addView(view, lp);
    }

    // Picks the view to show from the "V" extra; unknown values close the activity.
    private void handleLaunchAction(int viewType) {
        // 0x3fd also shows FloatWindowView like 102, but locks the screen to portrait first.
        if (viewType != 0x3fd) {
            switch (viewType) {
                case 101:
                    // Requests the email and an ID token for the client id read from the
                    // "default_web_client_id" string resource.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(DeviceInfo.getStringResource(MSActivity.this, "default_web_client_id")).build();
                    googleSignInClient = GoogleSignIn.getClient(MSActivity.this, gso);
                    LoginView loginView = new LoginView(MSActivity.this, MSSdk.getInstance().getVisiterIconResId(), MSSdk.getInstance().getFbIconResId());
                    showView(loginView);
                    break;
                case 102:
                    // For 102 the "R" extra is passed on as the float window's type.
                    String type = getIntent().getStringExtra("R");
                    showView(new FloatWindowView(MSSdk.mContext, MSActivity.this, type));
                    break;
                case 103:
                // 103 and 104 share one path: "R", "P", "G" and "E" extras go to WebLayout as url,
                // product id, amount and extra info.
                case 104:
                    String url = getIntent().getStringExtra("R");
                    String productId = getIntent().getStringExtra("P");
                    String amount = getIntent().getStringExtra("G");
                    String extInfo = getIntent().getStringExtra("E");
                    WebLayout webLayout = new WebLayout(MSActivity.this, MSActivity.this, url, productId, amount, extInfo);
                    showView(webLayout);
                    break;
                default:
                    finish();
                    break;
            }
        } else {
            String datas = getIntent().getStringExtra("R");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            showView(new FloatWindowView(MSSdk.mContext, MSActivity.this, datas));
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A null or unsuccessful result is ignored and the activity stays open.
        if (result != null && result.isSuccess()) {
            final GoogleSignInAccount account = result.getSignInAccount();
            try {
                // The activity is finished before the request, so the callbacks below run after
                // this screen is gone.
                finish();
                String id = account.getId();
                Log.i("accountID", id);
                ApiRequests.changeAccountInfo(id, account.getEmail(), account.getDisplayName(), new ResponseHandler<LoginResponse>() {
                    @Override
                    public void onFailed(int errorCode, String msg) {
                        MSSdk.getInstance().LoginFail(errorCode, msg);
                    }

                    @Override
                    public void onSuccess(LoginResponse result) {
                        // Appending "" makes the token a String; a null token is stored as the
                        // text "null".
                        LocalStore.getInstance(MSActivity.this).putString("token", result.token + "");
                        if (result.isNew == 1) {
                            NewUserHelper.getInstance().onNewUser(MSActivity.this);
                        }
                        MSSdk.getInstance().AutoLogin(MSActivity.this, null);
                    }
                });
            } catch (Exception exception) {
                Log.e("SignInException", exception.getMessage());
            }
        }
    }

    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        // From API 21 the chooser answers through filePathCallback with a Uri array; older
        // versions use uploadCallback with a single Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                if (MFWebView.filePathCallback == null) return;

                // With no data URI in the result, the path kept in MFWebView.imageFilePath is used
                // instead when set.
                if (data == null || data.getData() == null) {
                    if (MFWebView.imageFilePath != null) {
                        result = new Uri[]{Uri.parse(MFWebView.imageFilePath)};
                    }
                } else {
                    String resultUriStr = data.getDataString();
                    if (resultUriStr != null) {
                        result = new Uri[]{Uri.parse(resultUriStr)};
                    }
                }
            }
            // A null array tells the WebView the choice was cancelled; the callback is then
            // cleared so a later chooser starts fresh.
            MFWebView.filePathCallback.onReceiveValue(result);
            MFWebView.filePathCallback = null;

        } else {
            if (MFWebView.uploadCallback == null) return;

            // A failed result or missing data hands null to the callback.
            Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
            MFWebView.uploadCallback.onReceiveValue(result);
            MFWebView.uploadCallback = null;
        }
    }
}
