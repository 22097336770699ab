/*
 * Stand-in for the sign-in service's client (not the real service). The account comes from the
 * system properties signin.name and signin.email; with no e-mail set, an interactive sign-in is
 * refused. An interactive sign-in remembers the account in the app's private storage, and a
 * silent sign-in succeeds only for a remembered account.
 */
package signin;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public static class SignInResult {
        public boolean isAuthenticated() {
            return true;
        }
    }

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<SignInResult> silentSignIn() {
        if (GoogleSignInProvider.rememberedAccount(activity) == null) {
            return Task.failed(new Exception("No remembered account"));
        }
        return Task.succeeded(new SignInResult());
    }

    public Task<SignInResult> signIn() {
        String name = System.getProperty("signin.name", "");
        String email = System.getProperty("signin.email", "");
        if (email.isEmpty()) {
            return Task.failed(new Exception("Sign-in refused"));
        }
        GoogleSignInProvider.storage(activity).edit().putString("name", name).putString("email", email).commit();
        return Task.succeeded(new SignInResult());
    }
}
