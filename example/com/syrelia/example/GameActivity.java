/*
 * Drives the SDK in a fixed chain. onCreate calls AppInit and then MFInit, the INIT success
 * callback starts Login, and the LOGIN success callback opens the pay centre for one product. Each
 * callback is printed, and each purchase update is passed back to the SDK.
 */
package com.syrelia.example;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.syrelia.sdk.IMSListener;
import com.syrelia.sdk.MSSdk;

/**
 * A game's activity: it starts the SDK, logs the player in, then opens the pay centre, and prints
 * every callback that the SDK hands it.
 */
public class GameActivity extends Activity implements IMSListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MSSdk.getInstance().AppInit(this, "init-code");
        // MFInit passes this activity as the IMSListener, so the SDK's later callbacks arrive in
        // the methods below.
        MSSdk.getInstance().MFInit(this, "test_app", "s1", this);
    }

    @Override
    public void onSuccess(int type, String message) {
        System.out.println("game: onSuccess type=" + type + " message=" + message);
        // Any other success type is only printed and starts no further step.
        if (type == INIT) {
            MSSdk.getInstance().Login(this);
        } else if (type == LOGIN) {
            MSSdk.getInstance().OpenPayCenter(this, "gems_100", "0.99", 1, "note");
        }
    }

    @Override
    public void onFailed(int type, int code, String message) {
        System.out.println("game: onFailed type=" + type + " code=" + code + " message=" + message);
    }

    @Override
    public void onQuit(int type, String message) {
        System.out.println("game: onQuit type=" + type + " message=" + message);
    }

    @Override
    public void onPurchasesUpdate(Purchase purchase) {
        System.out.println("game: onPurchasesUpdate sku=" + purchase.getSku());
        // The purchase is handed straight back to the SDK together with this activity.
        MSSdk.getInstance().initiateExtInfo(this, purchase);
    }
}
