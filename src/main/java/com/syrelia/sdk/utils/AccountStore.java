package com.syrelia.sdk.utils;

import android.content.Context;
import android.util.Base64;

/**
 * Remembers the last account and password in SharedPreferences "info" ("sharep" and "sharep1"),
 * each AES-encrypted with CryptoUtil and written as Base64. LoginView reads them back.
 */
public class AccountStore {

    public static void save(Context context, String account, String password) {
        try {
            String acc = Base64.encodeToString(CryptoUtil.encrypt(account.getBytes("UTF-8")), Base64.DEFAULT);
            String psw = Base64.encodeToString(CryptoUtil.encrypt(password.getBytes("UTF-8")), Base64.DEFAULT);
            context.getSharedPreferences("info", Context.MODE_PRIVATE).edit()
                    .putString("sharep", acc)
                    .putString("sharep1", psw)
                    .commit();
        } catch (Exception e) {
            Logger.error("AccountStore", "" + e);
        }
    }
}
