/*
 * Stand-in for the Play services start-up (not the real library): there is nothing to start.
 */
package signin;

import android.app.Activity;

public class PlayServicesInitializer {
    public static void initialize(Activity activity) {
    }
}
