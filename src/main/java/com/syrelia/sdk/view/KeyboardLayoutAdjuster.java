/*
 * Watches every global layout pass of the activity's first content child and sets that child's
 * height from how much of the window is visible. attach must run after setContentView, because the
 * constructor reads child 0 of android.R.id.content and would fail if it were missing. Nothing
 * outside keeps a reference to the adjuster; the registered layout listener holds it for as long
 * as the view lives.
 */
package com.syrelia.sdk.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.syrelia.sdk.MSSdk;

// Resizes the activity content to the visible area while the soft keyboard is shown.
public class KeyboardLayoutAdjuster {
    private Activity activity;
    private View contentView;
    /**
     * Starts at 0, so the first layout pass always runs the adjustment.
     */
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentLayoutParams;

    private KeyboardLayoutAdjuster(Activity activity) {
        this.activity = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        adjustLayout();
                    }
                });
        // This is the same params object the view holds, so changing its height and calling
        // requestLayout resizes the view.
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustLayout() {
        int visibleHeight = computeVisibleHeight();
        // Skips work when the visible height is unchanged, which also stops the requestLayout
        // below from looping back here.
        if (visibleHeight != lastVisibleHeight) {
            int rootViewHeight = contentView.getRootView().getHeight();
            int heightDiff = rootViewHeight - visibleHeight;
            // More than a quarter of the root hidden counts as the keyboard being up; e.g. root
            // 1920 and visible 1000 give diff 920 > 480, so height becomes 1000, while visible
            // 1800 gives diff 120, so height returns to 1920 and navigation is hidden again.
            if (heightDiff > rootViewHeight / 4) {
                contentLayoutParams.height = rootViewHeight - heightDiff;
            } else {
                contentLayoutParams.height = rootViewHeight;
                MSSdk.getInstance().hideNav(activity);
            }
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    public static void attach(Activity activity) {
        new KeyboardLayoutAdjuster(activity);
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // The visible frame's height, which shrinks while the soft keyboard covers part of the
        // window.
        return (r.bottom - r.top);
    }
}
