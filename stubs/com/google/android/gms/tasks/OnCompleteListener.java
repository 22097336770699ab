/*
 * Stand-in for the Play services task listener (not the real library).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
