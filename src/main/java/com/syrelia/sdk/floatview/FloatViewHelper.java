/*
 * Shows a float button on the game's current activity and opens SDK pages from it. show() builds
 * the button lazily for MSSdk.mContext and attaches it. hide() only detaches it, so show() can
 * attach the same view again. The dot flag is kept apart from the view, so a button rebuilt for a
 * new activity starts with the last requested dot state. Each open method starts MSActivity with a
 * view type in "V" and a page kind in "R", and a tap on the button opens the user centre.
 */
package com.syrelia.sdk.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.floatwindow.FloatWindowView;
import com.syrelia.sdk.view.MSActivity;

/**
 * The float button over the game's activity (MSSdk.mContext). It is a small view added to the
 * activity's decor view, so it lives in the game's own window and needs no overlay permission.
 */
public class FloatViewHelper {

    private static FloatViewHelper instance;

    private FrameLayout floatView;
    private View dotView;
    private boolean dotShown = false;

    private FloatViewHelper() {
    }

    public static FloatViewHelper getInstance() {
        if (instance == null) {
            instance = new FloatViewHelper();
        }
        return instance;
    }

    public void show() {
        // The cast throws ClassCastException if MSSdk.mContext is not an Activity.
        Activity activity = (Activity) MSSdk.mContext;
        // The button belongs to one activity; a new game activity gets a new button.
        if (floatView == null || floatView.getContext() != activity) {
            // Detaches the old button from the previous activity's window before the new button
            // replaces it.
            hide();
            floatView = createView(activity);
        }
        // An attached button is left alone, so a second show() adds nothing; addView would throw
        // for a view that already has a parent.
        if (floatView.getParent() == null) {
            // Sizes are in dp, so at density 2.0 the button is 96 by 96 px with 16 px margins.
            int margin = dp(activity, 8);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(activity, 48), dp(activity, 48));
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            lp.setMargins(margin, margin, margin, margin);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(floatView, lp);
        }
    }

    public void hide() {
        // Only detaches the button and keeps floatView and dotView, so show() on the same activity
        // reattaches the same button.
        if (floatView != null && floatView.getParent() != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
    }

    public void showDot(boolean show) {
        // The flag is stored even before any button exists, so createView applies it when it
        // builds the dot.
        dotShown = show;
        if (dotView != null) {
            dotView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void openUserCenter() {
        openPage(102, FloatWindowView.KIND_USER_CENTER);
    }

    public void openFs() {
        openPage(102, FloatWindowView.KIND_HELP);
    }

    public void openFeedback() {
        // 0x3fd makes MSActivity show the page in portrait.
        openPage(0x3fd, FloatWindowView.KIND_FEEDBACK);
    }

    /**
     * "V" carries the view type for MSActivity and "R" the page kind that FloatWindowView reads.
     */
    private void openPage(int viewType, String kind) {
        Intent intent = new Intent(MSSdk.mContext, MSActivity.class);
        intent.putExtra("V", viewType);
        intent.putExtra("R", kind);
        MSSdk.mContext.startActivity(intent);
    }

    private FrameLayout createView(Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        FrameLayout root = new FrameLayout(context);
        root.setTag("mf_float");

        TextView button = new TextView(context);
        // Drawables and strings are looked up by name at run time, and a name that is not found
        // gives id 0.
        button.setBackgroundResource(resources.getIdentifier("mf_float_button", "drawable", packageName));
        button.setText(resources.getIdentifier("mf_float_label", "string", packageName));
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER);
        root.addView(button, new FrameLayout.LayoutParams(-1, -1));

        // A new dot is made with every new button, so showDot acts on the dot of the latest
        // button.
        dotView = new View(context);
        dotView.setTag("mf_float_dot");
        dotView.setBackgroundResource(resources.getIdentifier("mf_float_dot", "drawable", packageName));
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dp(context, 10), dp(context, 10));
        dotLp.gravity = Gravity.TOP | Gravity.RIGHT;
        root.addView(dotView, dotLp);
        dotView.setVisibility(dotShown ? View.VISIBLE : View.GONE);

        // The listener sits on the root frame, so a tap anywhere on the button opens the user
        // centre.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserCenter();
            }
        });
        return root;
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25 plus 0.5, which truncates
        // to 26.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
