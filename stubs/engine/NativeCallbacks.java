/*
 * Stand-in for the native engine's side of the JNI callbacks (not the real engine): Robolectric
 * shadows that receive each native method of MainActivity, SoftKeyboard, GoogleCloudDevice and
 * GoogleIAPDevice, print it with its arguments and keep it in calls.
 */
package engine;

import com.quavorio.GoogleCloudDevice;
import com.quavorio.GoogleIAPDevice;
import com.quavorio.MainActivity;
import com.quavorio.SoftKeyboard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each shadowed method below only turns its call into text, adds it to calls and prints it. No
 * native engine code runs, so the engine receives none of these callbacks and keeps no state from
 * them.
 */
public class NativeCallbacks {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String method, Object... args) {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            line.append(i > 0 ? ", " : "");
            if (arg instanceof String) {
                line.append('"').append(arg).append('"');
            } else if (arg instanceof byte[]) {
                line.append("bytes \"").append(new String((byte[]) arg, StandardCharsets.UTF_8)).append('"');
            } else if (arg instanceof Object[]) {
                line.append(Arrays.deepToString((Object[]) arg));
            } else if (arg instanceof boolean[]) {
                line.append(Arrays.toString((boolean[]) arg));
            } else {
                line.append(arg);
            }
        }
        String call = line.append(')').toString();
        calls.add(call);
        System.out.println("native " + call);
    }

    @Implements(MainActivity.class)
    public static class ShadowMainActivity extends ShadowActivity {
        @Implementation
        protected void nativeCallbackOnFinishUserProfileSync(boolean success) {
            record("nativeCallbackOnFinishUserProfileSync", success);
        }
    }

    @Implements(SoftKeyboard.class)
    public static class ShadowSoftKeyboard {
        @Implementation
        protected void nativeReportResult(String finalValue, boolean canceled) {
            record("nativeReportResult", finalValue, canceled);
        }
    }

    @Implements(GoogleCloudDevice.class)
    public static class ShadowGoogleCloudDevice {
        @Implementation
        protected void nativeCallbackGetMetaData(String[] fileNames, String[] descriptions, String[] remoteDescriptions, boolean[] conflicts, int result, int callbackId) {
            record("nativeCallbackGetMetaData", fileNames, descriptions, remoteDescriptions, conflicts, result, callbackId);
        }

        @Implementation
        protected void nativeCallbackOnReadFileFinished(String fileName, String description, String remoteDescription, boolean conflict, byte[] buffer, int result, int callbackId) {
            record("nativeCallbackOnReadFileFinished", fileName, description, remoteDescription, conflict, buffer, result, callbackId);
        }

        @Implementation
        protected void nativeHandleUploadError(String fileName, String description, String remoteDescription, boolean conflict, int result, int sessionId) {
            record("nativeHandleUploadError", fileName, description, remoteDescription, conflict, result, sessionId);
        }
    }

    @Implements(GoogleIAPDevice.class)
    public static class ShadowGoogleIAPDevice {
        @Implementation
        protected void nativeCallbackPurchaseComplete(int productId, int result) {
            record("nativeCallbackPurchaseComplete", productId, result);
        }

        @Implementation
        protected void nativeCallbackRestoreComplete(int result) {
            record("nativeCallbackRestoreComplete", result);
        }
    }
}
