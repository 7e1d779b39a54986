/* Stand-in for Play services' Task: a finished task that hands its result to each success listener. */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Runs at once; Play services calls back on the main thread.
        listener.onSuccess(result);
        return this;
    }
}
