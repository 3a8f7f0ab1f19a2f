/*
 * The registration screen inside MSActivity, built from a layout and view ids that are found by
 * name. Back returns to a new LoginView with the SDK's icon resources. Sign-up sends the account,
 * both password entries, the email and the Android id to ApiRequests.register, with no checks
 * here. Success closes the screen, stores the token, reports a new user, saves the credentials and
 * hands over to AutoLogin. Failure goes to MSSdk.LoginFail and is shown as a toast.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrelia.sdk.ApiRequests;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.response.ResponseHandler;
import com.syrelia.sdk.stats.NewUserHelper;
import com.syrelia.sdk.model.LoginResponse;
import com.syrelia.sdk.utils.AccountStore;
import com.syrelia.sdk.utils.DeviceInfo;
import com.syrelia.sdk.utils.LocalStore;

/**
 * register view
 */
public class RegisterView extends LinearLayout implements View.OnClickListener {

    private View rootView;

    private int backId;
    private int signUpId;

    private MSActivity activity;

    private EditText accountInput;
    private EditText passwordInput;
    private EditText rePasswordInput;
    private EditText emailInput;
    /**
     * Captured when sign-up is tapped and read again in the success callback, which saves these
     * values through AccountStore.
     */
    String accountValue;
    String passwordValue;

    private Resources resources;
    private String packageName;

    public RegisterView(Context context) {
        super(context);
        // The context must be an MSActivity, or construction fails with a ClassCastException.
        this.activity = (MSActivity)context;
        initView();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == backId){
            activity.showView(new LoginView(getContext(), MSSdk.getInstance().getVisiterIconResId(), MSSdk.getInstance().getFbIconResId()));
        }else if(v.getId() == signUpId){
            accountValue = accountInput.getText().toString();
            passwordValue = passwordInput.getText().toString();
            String rePasswordValue = rePasswordInput.getText().toString();
            String emailValue = emailInput.getText().toString();

            // If the Android id cannot be read, the device stays "" and the registration is still
            // sent.
            String device = "";
            try { 
                device = DeviceInfo.getAndroidId(v.getContext());
            }
			catch (Exception e) {
                
            }

            ApiRequests.register(accountValue, passwordValue, rePasswordValue, emailValue, device, new ResponseHandler<LoginResponse>() {
                @Override
                public void onFailed(int code, String message) {
                    MSSdk.getInstance().LoginFail(code, message);
                    Toast.makeText(getContext(), "" + message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(LoginResponse t) {
                    // onNewUser is called on every success, since a successful registration always
                    // means a new account. The token is stored before AutoLogin runs.
                    activity.finish();
                    LocalStore.getInstance(getContext()).putString("token", "" + t.token);

                    NewUserHelper.getInstance().onNewUser(activity);

                    AccountStore.save(activity, accountValue, passwordValue);
                    MSSdk.getInstance().AutoLogin(getContext(), null);
                }
            });

        }
    }

    public void initView() {
        resources = activity.getResources();
        packageName = activity.getPackageName();
        // Resolved by name from the host app's resources; onClick compares the tapped view's id
        // against these.
        backId = resources.getIdentifier("back", "id", packageName);
        signUpId = resources.getIdentifier("sign_up", "id", packageName);

        rootView = LayoutInflater.from(activity).inflate(resources.getIdentifier("mf_register_layout", "layout", packageName), this);

        // inputs
        accountInput = (EditText) rootView.findViewById(resources.getIdentifier("account", "id", packageName));
        passwordInput = (EditText) rootView.findViewById(resources.getIdentifier("password", "id", packageName));
        rePasswordInput = (EditText) rootView.findViewById(resources.getIdentifier("re_password", "id", packageName));
        emailInput = (EditText) rootView.findViewById(resources.getIdentifier("email", "id", packageName));


        rootView.findViewById(backId).setOnClickListener(this);
        rootView.findViewById(signUpId).setOnClickListener(this);
    }
}
