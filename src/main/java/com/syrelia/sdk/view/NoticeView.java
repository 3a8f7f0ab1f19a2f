/*
 * Content of a notice dialog: it sets up the owning CustomDialog's window, shows
 * NoticeConfig.content and acts on NoticeConfig.href and NoticeConfig.force when confirm or cancel
 * is tapped. The owner's window must exist and the NoticeConfig fields must be non-null before
 * use, since equals is called on them. Every branch of onClick sets SdkConfig.autoLoginEnabled to
 * true exactly when force equals "on". Every branch except confirm with a link and force "on"
 * dismisses both the dialog and MSSdk.mProgressDialog.
 */
package com.syrelia.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.SdkConfig;
import com.syrelia.sdk.model.NoticeConfig;

public class NoticeView extends RelativeLayout implements View.OnClickListener {
    private int cancelButtonId;
    private int confirmButtonId;
    private Context context;
    private String packageName;
    private TextView messageView;
    private CustomDialog owner;
    private View noticeView;
    private Resources resources;

    public NoticeView(Context context, CustomDialog owner) {
        super(context);
        this.context = context;
        this.owner = owner;
        setupView();
    }

    private void setupView() {
        resources = context.getResources();
        packageName = context.getPackageName();
        assert owner.getWindow() != null;
        WindowManager.LayoutParams layoutParams = owner.getWindow().getAttributes();
        // These attributes are written back to the owner's window below; only setAttributes makes
        // them take effect.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Plain assignment replaces every existing window flag with this single one, so touches
        // outside the dialog go to the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.CENTER;
        owner.getWindow().setAttributes(layoutParams);

        // Ids and the layout are looked up by name at runtime; getIdentifier gives 0 when a name
        // is absent.
        confirmButtonId = resources.getIdentifier("notice_suer", "id", packageName);
        cancelButtonId = resources.getIdentifier("notice_cancel", "id", packageName);
        noticeView = LayoutInflater.from(context).inflate(resources.getIdentifier("floawind_notice", "layout", packageName), this);
        int modelId = resources.getIdentifier("modle_notice", "id", packageName);
        messageView = (TextView) noticeView.findViewById(modelId);
        // An empty content string keeps the layout's own text.
        if (!NoticeConfig.content.equals("")) {
            messageView.setText(NoticeConfig.content);
        }
        noticeView.findViewById(confirmButtonId).setOnClickListener(this);
        noticeView.findViewById(cancelButtonId).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == confirmButtonId) {
            // Four confirm cases by link and force: no link with "on" just closes; no link with
            // "off" closes and starts login again; a link with "on" opens it and keeps the dialog;
            // anything else opens the link and closes.
            if (NoticeConfig.href.equals("") && NoticeConfig.force.equals("on")) {
                if (MSSdk.mProgressDialog.isShowing()) {
                    MSSdk.mProgressDialog.dismiss();
                }
                owner.dismiss();
                SdkConfig.autoLoginEnabled = true;
            } else if (NoticeConfig.href.equals("") && NoticeConfig.force.equals("off")) {
                if (MSSdk.mProgressDialog.isShowing()) {
                    MSSdk.mProgressDialog.dismiss();
                }
                owner.dismiss();
                SdkConfig.autoLoginEnabled = false;
                // Login starts again only after auto-login has been turned off.
                MSSdk.getInstance().Login(context);
            } else if (!NoticeConfig.href.equals("") && NoticeConfig.force.equals("on")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(NoticeConfig.href));
                MSSdk.mContext.startActivity(intent);
                // The dialog and progress dialog stay showing here, so the notice is still up when
                // the user returns.
                SdkConfig.autoLoginEnabled = true;
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(NoticeConfig.href));
                MSSdk.mContext.startActivity(intent);
                if (MSSdk.mProgressDialog.isShowing()) {
                    MSSdk.mProgressDialog.dismiss();
                }
                owner.dismiss();
                SdkConfig.autoLoginEnabled = false;
            }
        } else if (v.getId() == cancelButtonId) {
            // Cancel never opens the link; it always closes, and only force decides the auto-login
            // flag.
            if (NoticeConfig.force.equals("on")) {
                if (MSSdk.mProgressDialog.isShowing()) {
                    MSSdk.mProgressDialog.dismiss();
                }
                owner.dismiss();
                SdkConfig.autoLoginEnabled = true;
            } else {
                if (MSSdk.mProgressDialog.isShowing()) {
                    MSSdk.mProgressDialog.dismiss();
                }
                owner.dismiss();
                SdkConfig.autoLoginEnabled = false;
            }
        }
    }
}
