/*
 * Wraps one title-less Dialog whose whole content is an indeterminate ProgressBar; create builds
 * it, show and dismiss toggle it on that same dialog, and isShowing reports its state.
 */
package com.syrelia.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small spinner shown while a request is running. It cannot be cancelled by the user.
 */
public class ProgressDialogHelper {

    private final Dialog dialog;

    private ProgressDialogHelper(Context context) {
        dialog = new Dialog(context);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(new ProgressBar(context));
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the spinner visible, with no dialog
            // frame around it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static ProgressDialogHelper create(Context context) {
        return new ProgressDialogHelper(context);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
