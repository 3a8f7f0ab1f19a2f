/*
 * Hosts a purchase started from an intent. On creation it shows an empty layout that swallows
 * touches, makes itself the shared BillingManager's callback and runs querySku for the "sku"
 * extra. Purchase updates go to the SDK's global callback one by one. An error or a finished
 * consume reports PAY success or failure there and closes the screen, and closing also hides the
 * navigation.
 */
package com.syrelia.sdk.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.billingclient.api.Purchase;
import com.syrelia.sdk.IMSListener;
import com.syrelia.sdk.MSSdk;

import java.util.List;

public class GPBridgeActivity extends Activity implements BillingManager.PurchaseCallback {
    private String sku;

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override // android.app.Activity
    public void finish() {
        super.finish();
        // Runs on every close, including the closes after onError and onConsumeFinished.
        MSSdk.getInstance().hideNav(MSSdk.mContext);
    }

    @Override // com.syrelia.sdk.google.BillingManager.PurchaseCallback
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // The screen stays open here; it closes only after an error or a consume result.
        for (Purchase purchase : purchases) {
            MSSdk.mfContext.callback.onPurchasesUpdate(purchase);
        }
    }

    @Override // com.syrelia.sdk.google.BillingManager.PurchaseCallback
    public void onError(int responseCode, String message) {
        MSSdk.mfContext.callback.onFailed(IMSListener.PAY, responseCode, message);
        finish();
    }

    @Override // com.syrelia.sdk.google.BillingManager.PurchaseCallback
    public void onConsumeFinished(String token, int result, String product) {
        if (result == 0) {
            // For product "gem1" the success message is "Success:gem1".
            MSSdk.mfContext.callback.onSuccess(IMSListener.PAY, "Success:" + product);
        } else {
            MSSdk.mfContext.callback.onFailed(IMSListener.PAY, result, "PurchaseToken:" + token);
        }
        finish();
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        layout.setBackgroundDrawable(null);
        // Swallow all touches on the transparent bridge screen
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        setContentView(layout);
        super.onCreate(savedInstanceState);
        this.sku = getIntent().getStringExtra("sku");
        if (BillingManager.getOrCreate(this) != null) {
            // The shared manager is reused between bridge screens; setPurchaseCallback replaces
            // any earlier callback, so results now reach this screen.
            BillingManager.getOrCreate(this).setPurchaseCallback(this).querySku(this.sku);
        }
    }
}
