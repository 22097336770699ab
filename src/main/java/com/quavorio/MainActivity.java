/*
 * Builds one sign-in, cloud-save, purchase and keyboard helper for each activity and passes each
 * helper only the callbacks it takes. The sign-in helper gets start, resume, pause, stop and
 * destroy, and the purchase helper gets only pause. Activity results go to the cloud, purchase and
 * sign-in helpers, in that order. The cloud helper is handed the sign-in helper, so onCreate must
 * build that one first.
 */
package com.quavorio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's activity: creates the Java helpers the native engine calls and forwards the activity
 * lifecycle and activity results to them.
 */
public class MainActivity extends Activity {

    /**
     * These are null until onCreate runs. They are public because the tests call the helpers
     * directly, for example cloudDevice.update and iapDevice.onPurchasesUpdated.
     */
    public GoogleSignInHelper signInHelper;
    public GoogleCloudDevice cloudDevice;
    public GoogleIAPDevice iapDevice;
    public SoftKeyboard softKeyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signInHelper = new GoogleSignInHelper(this);
        // This depends on signInHelper, assigned on the line above; swapping the two lines would
        // hand the cloud helper null.
        cloudDevice = new GoogleCloudDevice(this, signInHelper);
        iapDevice = new GoogleIAPDevice(this);
        softKeyboard = new SoftKeyboard(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        signInHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        signInHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        signInHelper.onPause();
        iapDevice.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        signInHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        signInHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches all three helpers, whatever its request code.
        cloudDevice.handleActivityResult(requestCode, resultCode, data);
        iapDevice.onActivityResult(requestCode, resultCode, data);
        signInHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is implemented natively. The sign-in tests expect one call with true after every
     * sign-in attempt, even a refused one.
     */
    native void nativeCallbackOnFinishUserProfileSync(boolean success);
}
