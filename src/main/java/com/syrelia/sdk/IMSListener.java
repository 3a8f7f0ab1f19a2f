/*
 * Callback contract for SDK results: onSuccess, onFailed and onQuit receive one of the int type
 * codes declared here, and onPurchasesUpdate receives a billing-library Purchase.
 */
package com.syrelia.sdk;

import com.android.billingclient.api.Purchase;

public interface IMSListener {
    public static final int INIT = 1;
    public static final int LOGIN = 2;
    public static final int PAY = 3;
    public static final int LOGOUT = 4;
    public static final int PURCHASES_UPDATE = 6;
    public static final int BANNED = 7;
    public static final int VPN_USING = 8;

    void onSuccess(int type, String message);

    void onFailed(int type, int code, String message);

    void onQuit(int type, String message);

    void onPurchasesUpdate(Purchase purchase);

}
