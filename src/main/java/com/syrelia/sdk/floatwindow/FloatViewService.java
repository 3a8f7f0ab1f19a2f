/*
 * Wraps FloatViewHelper in a bound service. A client binds, gets the service from
 * LocalBinder.getService(), and calls the float methods on it. Each method forwards unchanged to
 * the helper singleton. The service holds no state of its own, so every client drives the same
 * button.
 */
package com.syrelia.sdk.floatwindow;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.syrelia.sdk.floatview.FloatViewHelper;

/**
 * The float owner when SdkConfig.logoutEnabled is false. MSSdk starts and binds it; every call
 * goes to the one FloatViewHelper.
 */
public class FloatViewService extends Service {

    /**
     * One binder per service instance, which onBind returns to every client.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void showFloat() {
        FloatViewHelper.getInstance().show();
    }

    public void hideFloat() {
        FloatViewHelper.getInstance().hide();
    }

    public void showDot(boolean show) {
        FloatViewHelper.getInstance().showDot(show);
    }

    public void openUserCenter() {
        FloatViewHelper.getInstance().openUserCenter();
    }

    public void openFs() {
        FloatViewHelper.getInstance().openFs();
    }

    public void openFeedback() {
        FloatViewHelper.getInstance().openFeedback();
    }
}
