/*
 * Shows a form that takes an email and asks the server to send a password reset, inside
 * MSActivity. The constructor casts its context to MSActivity, so it must be built with that
 * activity as context or the cast throws. initView resolves ids and the layout by name at runtime
 * and registers this view as the listener of both buttons. onClick tells the buttons apart by
 * those ids, and both back and a successful reset return to a fresh LoginView.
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

public class ForgotPasswordView extends LinearLayout implements View.OnClickListener {
    /**
     * Resolved once in initView; getIdentifier gives 0 when no resource of that name exists.
     */
    private int backButtonId;
    private View contentView;
    private int findPasswordButtonId;
    private MSActivity activity;
    private Context context;
    private EditText emailInput;
    private String packageName;
    private Resources resources;

    public ForgotPasswordView(Context context) {
        super(context);
        this.context = context;
        activity = (MSActivity) context;
        initView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButtonId) {
            // showView clears the activity's frame, so this view is dropped and replaced by a new
            // LoginView built with the SDK's icon ids.
            activity.showView(new LoginView(activity, MSSdk.getInstance().getVisiterIconResId(), MSSdk.getInstance().getFbIconResId()));
        } else if (v.getId() == findPasswordButtonId) {
            // The email is sent as typed, with no local check, so an empty field still makes a
            // request.
            ApiRequests.requestPasswordReset(emailInput.getText().toString(), new ResponseHandler<String>() {
                @Override
                public void onFailed(int errorCode, String msg) {
                    // Concatenating with "" shows the text "null" when the server gives no
                    // message.
                    Toast.makeText(getContext(), "" + msg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String result) {
                    // getIdentifier returns an int, so the resource-id overload of makeText is
                    // chosen and the toast shows that string resource's text.
                    Toast.makeText(getContext(), resources.getIdentifier("mf_send_email_success", "string", packageName),
                            Toast.LENGTH_LONG).show();
                    activity.showView(new LoginView(activity, MSSdk.getInstance().getVisiterIconResId(), MSSdk.getInstance().getFbIconResId()));
                }
            });
        }
    }

    public void initView() {
        resources = context.getResources();
        packageName = context.getPackageName();
        findPasswordButtonId = resources.getIdentifier("find_psw", "id", packageName);
        backButtonId = resources.getIdentifier("back", "id", packageName);
        // Passing this as root attaches the layout here and returns this view, so contentView is
        // this ForgotPasswordView.
        contentView = LayoutInflater.from(context).inflate(resources.getIdentifier("mf_forgot_password_layout", "layout", packageName), this);
        emailInput = (EditText) contentView.findViewById(resources.getIdentifier("email", "id", packageName));
        contentView.findViewById(backButtonId).setOnClickListener(this);
        contentView.findViewById(findPasswordButtonId).setOnClickListener(this);
    }
}
