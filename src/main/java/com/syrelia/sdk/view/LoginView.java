/*
 * Builds the SDK login screen inside MSActivity from a layout and view ids that are found by name,
 * and fills the inputs with saved, encrypted credentials. onClick routes each button: password
 * login, registration, password reset, visitor login, and Facebook or Google sign-in. The "init"
 * config read from SdkConfig.storage picks which Facebook button is visible, and whether Facebook
 * and Google use native sign-in or a separate view. On success the activity is finished and
 * control passes to MSSdk through AutoLogin or tryLogin; server failures go to MSSdk.LoginFail.
 * The constructor runs initView before any click can arrive, because onClick compares against the
 * ids and config that initView sets.
 */
package com.syrelia.sdk.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syrelia.sdk.ApiRequests;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.SdkConfig;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.core.AppContextHelper;
import com.syrelia.sdk.stats.NewUserHelper;
import com.syrelia.sdk.model.LoginResponse;
import com.syrelia.sdk.utils.AccountStore;
import com.syrelia.sdk.utils.CryptoUtil;
import com.syrelia.sdk.utils.DeviceInfo;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.utils.Logger;
import com.syrelia.sdk.utils.PermissionHelper;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * login view
 */
public class LoginView extends LinearLayout implements View.OnClickListener
{

    private View rootView;

    /**
     * Resource ids resolved by name in initView, so the layout comes from the host app's
     * resources. onClick compares the tapped view's id against each of them in turn.
     */
    private int signUpId = 0;
    private int loginId;
    private int visitorLoginId;
    private int facebookLoginId;
    private int facebookLogin2Id;
    private int googleLoginId;
    private int forgotPasswordId = 0;

    /**
     * Drawable resource ids for the top icons of the visitor and Facebook buttons. A value of 0
     * keeps the layout's own icon.
     */
    private int visitorIconRes;
    private int facebookIconRes;


    private TextView visitorText;
    private TextView facebookText;
    private TextView versionText;

    private EditText accountInput;
    private EditText passwordInput;

    /**
     * Captured when login is tapped and read again in the success callback, which saves exactly
     * these values through AccountStore.
     */
    String accountValue = "";
    String passwordValue = "";

    private MSActivity activity;

    private Context context;

    private Resources resources;

    private String packageName;
	
	/**
	 * Loaded in initView. Its facebook_auth and google_auth flags (1 means native SDK sign-in)
	 * choose the route each social button takes.
	 */
	private com.syrelia.sdk.model.InitData initConfig;
    
    SharedPreferences prefs;
	
	/**
	 * Public and static, so it outlives this view. It is created only when facebook_auth is 1, and
	 * that is the only case in which loginWithFacebook can be reached, so the callback
	 * registration there always has a manager.
	 */
	public static CallbackManager callbackManager;

    public LoginView(Context context, int visitorIconRes, int facebookIconRes) {
        super(context);
        this.context = context;
        // The context must be an MSActivity, or construction fails with a ClassCastException.
        this.activity = (MSActivity)context;
        this.visitorIconRes = visitorIconRes;
        this.facebookIconRes = facebookIconRes;
        initView();
    }

    @Override
    public void onClick(View v) {
    	
        if (v.getId() == signUpId) {
            com.syrelia.sdk.stats.NewUserHelper.getInstance().reset();
            activity.showView(new RegisterView(activity));
        } else if (v.getId() == forgotPasswordId) {
            activity.showView(new ForgotPasswordView(activity));
        } else if (v.getId() == loginId) {
            accountValue = accountInput.getText().toString();
            passwordValue = passwordInput.getText().toString();
            
            // loginWithFacebook saves FB_LOGIN_PASSWORD as the account's password. A password box
            // holding that value therefore goes back to Facebook sign-in instead of being sent to
            // the server.
            if ("FB_LOGIN_PASSWORD".equals(passwordValue)) {
                if (initConfig.facebook_auth == 1) {
					loginWithFacebook();
				}
				else {	
					activity.showView(new FbLoginView(context, activity));					
				}
	            
	            return ;
			}
            // This value also skips the server: the screen closes and MSSdk.tryLogin takes over,
            // which is the same route the visitor button takes once its permission is granted.
            if ("TRY_LOGIN_PASSWORD".equals(passwordValue)) {
                activity.finish();
                MSSdk.getInstance().tryLogin(activity);
                return ;
            }

            com.syrelia.sdk.ApiRequests.login(accountValue, passwordValue, new ResponseHandler<com.syrelia.sdk.model.LoginResponse>() {
                @Override
                public void onFailed(int code, String message) {
                    MSSdk.getInstance().LoginFail(code, message);
                    // A null message is treated as a network failure and replaced by the localized
                    // mf_net_exception string. Any other message is shown as sent.
                    if (message == null) {
                        String errorMsg = DeviceInfo.getStringResource(context, "mf_net_exception");
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getContext(), "" + message, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onSuccess(LoginResponse t) {
                    // The token is stored before AutoLogin runs. The typed account and password
                    // are saved through AccountStore only after the server has accepted them.
                    LocalStore.getInstance(getContext()).putString("token", "" + t.token);
                    activity.finish();
                    AccountStore.save(context, accountValue, passwordValue);
                    MSSdk.getInstance().AutoLogin(getContext(), null);
                }
            });
        } else if (v.getId() == facebookLoginId) {
            // Each button that may create a new account resets NewUserHelper first. The Facebook
            // success path later calls onNewUser when the server marks the account as new.
            com.syrelia.sdk.stats.NewUserHelper.getInstance().reset();
			activity.showView(new FbLoginView(context, activity));
        }
        else if (v.getId() == facebookLogin2Id) {
            com.syrelia.sdk.stats.NewUserHelper.getInstance().reset();
			loginWithFacebook();
        }
        else if (v.getId() == visitorLoginId) {
            com.syrelia.sdk.stats.NewUserHelper.getInstance().reset();
            // Visitor login needs write access to external storage. On grant the screen closes and
            // tryLogin runs. On permanent denial the app's settings page opens with request code
            // 1002. On an ordinary denial nothing happens and the login screen stays.
            String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    activity.finish();
                    MSSdk.getInstance().tryLogin(activity);
                }

                @Override
                public void onDenied(String[] deniedPermissions, boolean isPermanentlyDenied) {
                    if (isPermanentlyDenied){
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, 1002);
                    }
                }
            };
            
            PermissionHelper.requestPermissions(activity, 1002, permissions, callback);
        }
        else if (v.getId() == googleLoginId) {
        	// With native Google sign-in enabled, the sign-in intent is started with request code
        	// 1009, and its result goes to the activity, not to this view. Otherwise the web-based
        	// GgLoginView is shown.
        	if (initConfig.google_auth == 1) {
	        	Intent signInIntent = activity.googleSignInClient.getSignInIntent();
			    activity.startActivityForResult(signInIntent, 1009);
			}
			else {	
				activity.showView(new GgLoginView(activity, activity));	
			}
        }
    }
	
	/**
	 * Logs out first so a cached Facebook session cannot skip the login dialog. The callback is
	 * registered before logInWithReadPermissions so the result reaches it. On success it fetches
	 * the profile and posts the id, email and name to updateAccountInfo. Cancel does nothing, and
	 * errors are only logged.
	 */
	private void loginWithFacebook() {
    	LoginManager.getInstance().logOut();
	    LoginManager.getInstance().registerCallback(callbackManager,
				
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					 GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject json, GraphResponse response) {
								try {
									// getString throws when id or name is missing, and the catch
									// below reports that as LoginFail with code -1. A missing
									// email becomes "".
									String facebookId = json.getString("id");  
									String facebookEmail = json.optString("email", "");
									String username = json.getString("name"); 
									
									((Activity) context).finish();
									ApiRequests.updateAccountInfo(facebookId, facebookEmail, username, new ResponseHandler<LoginResponse>() {
										@Override
										public void onFailed(int code, String message) {
											MSSdk.getInstance().LoginFail(code, message);
										}

										@Override
										public void onSuccess(LoginResponse t) {
											LocalStore.getInstance(context).putString("token", "" + t.token);
											AccountStore.save(context, t.username, "FB_LOGIN_PASSWORD");
											
											// isNew equal to 1 means the server has just created
											// this account.
											if (t.isNew == 1) {
											    NewUserHelper.getInstance().onNewUser(context);
											}
							                
							                MSSdk.getInstance().AutoLogin(context, null);
										}
									});
								}
                                catch (Exception e) {
                                    Logger.error("LoginView", "--------" + e.getMessage());
                                    MSSdk.getInstance().LoginFail(-1, "" + e.getMessage());
                                }
							}
						}
					);
				
					Bundle parameters = new Bundle();
					// More fields are requested than are used: only id, email and name are read in
					// the callback.
					parameters.putString("fields", "name,email,gender,verified,link");
					request.setParameters(parameters);
					request.executeAsync();
			   }

			   @Override
			   public void onCancel() {
			   }

               @Override
               public void onError(FacebookException e) {
                   Logger.error("LoginView", "" + e.toString());
               }
           });
		
		LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "email"));
	}

    /**
     * The layout is inflated into this view first, because every later findViewById depends on it.
     * SdkConfig.storage must already hold an "init" object; if it is null, the facebook_auth check
     * throws.
     */
    public void initView() {
        resources = context.getResources();
        packageName = context.getPackageName();
        prefs = context.getSharedPreferences("info", Context.MODE_PRIVATE);

        AppContextHelper.init(MSSdk.mContext);
        signUpId = resources.getIdentifier("sign_up", "id", packageName);
        forgotPasswordId = resources.getIdentifier("forgot_psw", "id", packageName);
        loginId = resources.getIdentifier("login", "id", packageName);

        rootView = LayoutInflater.from(context).inflate(resources.getIdentifier("mf_user_login_layout", "layout", packageName), this);

        accountInput = (EditText) rootView.findViewById(resources.getIdentifier("account", "id", packageName));
        passwordInput = (EditText) rootView.findViewById(resources.getIdentifier("password", "id", packageName));

        // sharep and sharep1 hold the Base64 text of the CryptoUtil-encrypted account and
        // password. Both are decoded before either input is set, so a failure on either one leaves
        // both inputs empty.
        if (prefs.getString ("sharep", "") != null && !prefs.getString("sharep", "").equals("")) {
            String accCrypt = prefs.getString ("sharep", "");
            String passwordCrypt = prefs.getString("sharep1", "");

            try {
                byte[] accBytes = accCrypt.getBytes("UTF-8");
                byte[] accC = Base64.decode(accBytes, Base64.DEFAULT);
                byte[] acc = CryptoUtil.decrypt(accC);
                String accStr = new String(acc, "UTF-8");    

                byte[] psBytes = passwordCrypt.getBytes("UTF-8");
                byte[] psC = Base64.decode(psBytes, Base64.DEFAULT);
                byte[] ps = CryptoUtil.decrypt(psC);
                String psStr = new String(ps, "UTF-8");
                accountInput.setText(accStr);
                passwordInput.setText(psStr);
            }catch(Exception e) {
            }
            
        }
        

        visitorLoginId = resources.getIdentifier("account_login_visitor", "id", packageName);

        visitorText = (TextView) findViewById(visitorLoginId);
        if (visitorIconRes != 0) {
            Drawable drawable = getResources().getDrawable(visitorIconRes);
            visitorText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
		
		facebookLoginId = resources.getIdentifier("account_login_fb", "id", packageName);
		facebookLogin2Id = resources.getIdentifier("account_login_fb2", "id", packageName);
        
		googleLoginId = resources.getIdentifier("account_login_google", "id", packageName);
		
		initConfig = (com.syrelia.sdk.model.InitData) SdkConfig.storage.getObject("init");
        
        // Native Facebook login swaps the visible button to the second one, and only that button
        // gets a listener here. The first button still receives one at the end of this method,
        // even while it is hidden.
        if (initConfig.facebook_auth == 1) {
	        callbackManager = CallbackManager.Factory.create();
	        rootView.findViewById(facebookLoginId).setVisibility(View.GONE);
            rootView.findViewById(facebookLogin2Id).setVisibility(View.VISIBLE);
            rootView.findViewById(facebookLogin2Id).setOnClickListener(this);
        }
        else {
        	rootView.findViewById(facebookLoginId).setVisibility(View.VISIBLE);
        	rootView.findViewById(facebookLogin2Id).setVisibility(View.GONE);
        }
        
        facebookText = (TextView) findViewById(facebookLoginId);
        if (facebookIconRes != 0) {
            Drawable drawable = getResources().getDrawable(facebookIconRes);
            facebookText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
        
        versionText = (TextView) findViewById(resources.getIdentifier("version", "id", packageName));
        versionText.setText(SdkConfig.sdkVersion);

        // Every button except the second Facebook one is wired here; that one was wired above, and
        // only when it is shown.
        rootView.findViewById(signUpId).setOnClickListener(this);
        rootView.findViewById(forgotPasswordId).setOnClickListener(this);
        rootView.findViewById(loginId).setOnClickListener(this);
        rootView.findViewById(visitorLoginId).setOnClickListener(this);
        rootView.findViewById(facebookLoginId).setOnClickListener(this);
        rootView.findViewById(googleLoginId).setOnClickListener(this);
    }
}
