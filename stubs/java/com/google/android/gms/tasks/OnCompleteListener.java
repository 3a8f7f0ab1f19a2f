// Stand-in for the Play services tasks library, written for this project; not the real library.
// It does only what the SDK calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
