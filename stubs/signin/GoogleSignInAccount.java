/*
 * Stand-in for the signed-in account (not the real library).
 */
package signin;

public class GoogleSignInAccount {
    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
