/*
 * Stand-in for the Play services task's failure listener (not the real library).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
