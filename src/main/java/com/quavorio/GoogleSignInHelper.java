/*
 * Runs Google sign-in through a client obtained from GoogleSignInProvider and caches the signed-in
 * flag, display name and email for the getters. trySilentSignIn and requestUserSignin2 each start
 * a sign-in task, and its completion passes one boolean to handleSignInResult. On success, that
 * method fetches the current account and fills the cached fields before calling
 * nativeCallbackOnFinishUserProfileSync. The lifecycle hooks and onActivityResult do nothing.
 */
package com.quavorio;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import signin.GoogleSignInAccount;
import signin.GoogleSignInClient;
import signin.GoogleSignInProvider;
import signin.PlayServicesInitializer;

public class GoogleSignInHelper {

    public final GoogleSignInClient signInClient;
    public MainActivity activity;
    public boolean signedIn = false;
    public String displayName = "";
    public String email = "";

    public GoogleSignInHelper(MainActivity activity) {
        this.activity = activity;
        // Play services are initialized for the activity before the sign-in client is requested
        // from it.
        PlayServicesInitializer.initialize(activity);
        signInClient = GoogleSignInProvider.getSignInClient(activity);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onStart() {
    }

    public void onDestroy() {
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * result is true only when the sign-in task succeeded and reported an authenticated user. The
     * account fetch is asynchronous, and both branches write the cached fields while holding this
     * helper's lock.
     */
    void handleSignInResult(final boolean result) {
        if (result) {
            GoogleSignInProvider.getAccountClient(activity)
                    .getCurrentAccount()
                    .addOnCompleteListener(
                            new OnCompleteListener<GoogleSignInAccount>() {
                                public void onComplete(Task<GoogleSignInAccount> task) {
                                    synchronized (GoogleSignInHelper.this) {
                                        // If the account fetch fails, signedIn is still set true
                                        // and the earlier name and email are kept; both start out
                                        // empty.
                                        if (task.isSuccessful()) {
                                            GoogleSignInAccount account = task.getResult();
                                            displayName = account.getDisplayName();
                                            email = account.getEmail();
                                        }
                                        signedIn = true;
                                        activity.nativeCallbackOnFinishUserProfileSync(true);
                                    }
                                }
                            });
        } else {
            synchronized (this) {
                signedIn = false;
                // Both branches pass true to the native callback, so the callback signals only
                // that the sync finished, not whether sign-in succeeded.
                activity.nativeCallbackOnFinishUserProfileSync(true);
            }
        }
    }

    public void trySilentSignIn() {
        signInClient
                .silentSignIn()
                .addOnCompleteListener(
                        task -> {
                            // A failed task short-circuits the check, so getResult runs only for a
                            // successful task.
                            boolean result = task.isSuccessful() && task.getResult().isAuthenticated();
                            handleSignInResult(result);
                        });
    }

    public void requestUserSignin2() {
        Log.v("GoogleLogin", "requestUserSignin()");
        signInClient
                .signIn()
                .addOnCompleteListener(
                        task -> {
                            boolean result = task.isSuccessful() && task.getResult().isAuthenticated();
                            handleSignInResult(result);
                        });
    }

    /**
     * Always returns false because no request code is handled here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
