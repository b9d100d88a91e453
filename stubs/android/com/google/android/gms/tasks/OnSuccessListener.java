// Stand-in for Google Play services' task listener (com.google.android.gms.tasks), which cannot
// be had here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
