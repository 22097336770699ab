/*
 * Stand-in for the Play services task's success listener (not the real library).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
