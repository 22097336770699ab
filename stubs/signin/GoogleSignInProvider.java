/*
 * Stand-in for the sign-in service's entry point (not the real service): hands out the clients and
 * keeps the remembered account in the app's private storage.
 */
package signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public class GoogleSignInProvider {

    public static class AccountClient {
        private final Activity activity;

        AccountClient(Activity activity) {
            this.activity = activity;
        }

        public Task<GoogleSignInAccount> getCurrentAccount() {
            GoogleSignInAccount account = rememberedAccount(activity);
            return account != null ? Task.succeeded(account) : Task.failed(new Exception("Not signed in"));
        }
    }

    public static GoogleSignInClient getSignInClient(Activity activity) {
        return new GoogleSignInClient(activity);
    }

    public static AccountClient getAccountClient(Activity activity) {
        return new AccountClient(activity);
    }

    static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("signin_account", Context.MODE_PRIVATE);
    }

    /** The account an interactive sign-in remembered, or null. */
    public static GoogleSignInAccount rememberedAccount(Context context) {
        SharedPreferences prefs = storage(context);
        String email = prefs.getString("email", null);
        return email == null ? null : new GoogleSignInAccount(prefs.getString("name", ""), email);
    }
}
