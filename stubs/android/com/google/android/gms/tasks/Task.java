// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task), which cannot be had
// here: a task that is already complete with its result. Only the member that the app calls.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
