// Stand-in for the Facebook SDK, written for this project; not the real library. It does only
// what the SDK calls.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
