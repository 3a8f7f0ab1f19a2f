package com.syrelia.sdk.fcm;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syrelia.sdk.utils.LocalStore;
import com.syrelia.sdk.utils.Logger;

/**
 * Fetches the push token and stores it as "fcm_token", which auto login sends. FirebaseApp must
 * be initialised first (AppInit does so).
 */
public class FcmPush {

    public static void getToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Logger.warn("FcmPush", "token fetch failed: " + task.getException());
                    return;
                }
                String token = task.getResult();
                Logger.debug("FcmPush", "token: " + token);
                LocalStore.getInstance(context).putString("fcm_token", token);
            }
        });
    }
}
