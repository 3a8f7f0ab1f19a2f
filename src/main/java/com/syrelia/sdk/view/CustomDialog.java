/*
 * Shows one non-cancelable dialog per screen context, built from a "CustomDialog" style that is
 * looked up by name at run time. showContent hides the SDK's floating widget before it shows a
 * view. Both dismiss and a failed show bring the widget back, so it stays hidden only while the
 * dialog is up.
 */
package com.syrelia.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.syrelia.sdk.MSSdk;

public class CustomDialog extends Dialog {

    /**
     * Shared by every caller of getInstance; it is rebuilt only when the context passed in differs
     * from the one the cached dialog was made for.
     */
    private static CustomDialog instance;

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCancelable(false);
    }

    /**
     * The cast works because Dialog wraps the given context in a themed ContextWrapper, so
     * getBaseContext returns the context the cached dialog was built with.
     */
    public static CustomDialog getInstance(Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // A dialog made for another screen would show in that screen's window, or in none once it
        // is gone.
        if (instance == null || ((ContextWrapper) instance.getContext()).getBaseContext() != context) {
            instance = new CustomDialog(context, resources.getIdentifier("CustomDialog", "style", packageName));
        }
        return instance;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        MSSdk.getInstance().showFloat();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * An exception from setContentView or show is logged and the float is restored here, because
     * dismiss, which would normally restore it, never runs for a dialog that failed to show.
     */
    public void showContent(View view) {
        MSSdk.getInstance().hideFloat();
        try {
            setContentView(view);
            show();
        } catch (Exception e) {
            Log.e("CustomDialog", "show failed", e);
            MSSdk.getInstance().showFloat();
        }
    }
}
