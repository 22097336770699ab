/*
 * Stand-in for the game's native engine (not the real engine): runs MainActivity under
 * Robolectric, reads commands one a line (from the file given as the first argument, or from
 * standard input), calls the methods the engine calls, plays the user (keyboard, consent screen,
 * network) and prints every native callback through engine.NativeCallbacks. The README lists the
 * commands.
 */
package com.quavorio;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;

import engine.NativeCallbacks;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

public class Engine {

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, instrumentedPackages = "com.quavorio", shadows = {
            NativeCallbacks.ShadowMainActivity.class, NativeCallbacks.ShadowSoftKeyboard.class,
            NativeCallbacks.ShadowGoogleCloudDevice.class, NativeCallbacks.ShadowGoogleIAPDevice.class})
    public static class Session {
        @Test
        public void play() throws Exception {
            Engine engine = new Engine(Robolectric.buildActivity(MainActivity.class).setup().get());
            String script = System.getProperty("engine.script", "");
            BufferedReader in = new BufferedReader(script.isEmpty() ? new InputStreamReader(System.in) : new FileReader(script));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                engine.execute(line);
            }
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("engine.script", args[0]);
        }
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public final MainActivity activity;
    private ShadowActivity.IntentSenderRequest consentShown;
    private ShadowActivity.IntentSenderRequest consentAnswered;

    /** A command that cannot run: answered with one line saying why, and the session goes on. */
    private static class CommandError extends RuntimeException {
        CommandError(String why) {
            super(why);
        }
    }

    public Engine(MainActivity activity) {
        this.activity = activity;
        network("wifi");
    }

    /** Runs one command line and returns what it printed besides native callbacks. */
    public String execute(String line) throws Exception {
        List<String> words = new ArrayList<>();
        for (Matcher m = TOKEN.matcher(line); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (words.isEmpty() || words.get(0).startsWith("#")) {
            return "";
        }
        System.out.println("> " + line.trim());
        String out;
        try {
            out = run(words.get(0) + " " + (words.size() > 1 ? words.get(1) : ""), words);
        } catch (CommandError e) {
            out = e.getMessage();
        } catch (IOException e) {
            out = "cannot read " + e.getMessage() + " (" + e.getClass().getSimpleName() + ")";
        }
        if (out != null && !out.isEmpty()) {
            System.out.println(out);
        }
        showConsentScreen();
        return out;
    }

    private static String word(List<String> words, int index) {
        if (index >= words.size()) {
            throw new CommandError("missing word " + (index + 1) + " of: " + String.join(" ", words));
        }
        return words.get(index);
    }

    private static int num(List<String> words, int index) {
        try {
            return Integer.parseInt(word(words, index));
        } catch (NumberFormatException e) {
            throw new CommandError("not a number: " + words.get(index));
        }
    }

    private static SoftKeyboard.ImeAwareEditText shownField(SoftKeyboard keyboard, String command) {
        if (keyboard.inputView == null) {
            throw new CommandError(command + ": no field is showing");
        }
        return keyboard.inputView;
    }

    private String run(String command, List<String> w) throws Exception {
        GoogleSignInHelper signIn = activity.signInHelper;
        GoogleCloudDevice cloud = activity.cloudDevice;
        GoogleIAPDevice iap = activity.iapDevice;
        SoftKeyboard keyboard = activity.softKeyboard;
        switch (command) {
            case "signin silent":
                signIn.trySilentSignIn();
                return "signedIn=" + signIn.isSignedIn() + " name=" + signIn.getDisplayName() + " email=" + signIn.getEmail();
            case "signin interactive":
                signIn.requestUserSignin2();
                return "signedIn=" + signIn.isSignedIn() + " name=" + signIn.getDisplayName() + " email=" + signIn.getEmail();
            case "kb show":
                keyboard.showSoftKeyboard(w.size() > 2 ? w.get(2) : "");
                return field(keyboard);
            case "kb type":
                shownField(keyboard, command).append(word(w, 2));
                return field(keyboard);
            case "kb enter":
                shownField(keyboard, command).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                return field(keyboard);
            case "kb back":
                shownField(keyboard, command).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                return field(keyboard);
            case "kb hide":
                keyboard.hideSoftKeyboard();
                return field(keyboard);
            case "network wifi":
            case "network metered":
            case "network none":
                network(w.get(1));
                return "";
            case "consent ok":
            case "consent cancel":
                consentShown = shadowOf((Activity) activity).getLastIntentSenderRequest();
                if (consentShown == null || consentShown == consentAnswered) {
                    throw new CommandError("no consent screen is showing");
                }
                consentAnswered = consentShown;
                activity.onActivityResult(consentShown.requestCode, w.get(1).equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                return "cloudAvailable=" + cloud.isCloudAvailable();
            case "cloud available":
                return "cloudAvailable=" + cloud.isCloudAvailable();
            case "cloud session":
                return "session " + cloud.createSession(word(w, 2));
            case "cloud delete":
                return "deleted=" + cloud.deleteSession(num(w, 2));
            case "cloud save":
                cloud.saveAllSessions();
                return "";
            case "cloud write": {
                byte[] data = word(w, 5).getBytes(StandardCharsets.UTF_8);
                return "result=" + cloud.writeFile(word(w, 3), word(w, 4), data, data.length, num(w, 2));
            }
            case "cloud state":
                return "uploadState=" + cloud.getUploadState(word(w, 3), num(w, 2));
            case "cloud progress":
                return "progress=" + cloud.getProgress(num(w, 2));
            case "cloud cancel":
                cloud.cancelOperation(num(w, 2));
                return "";
            case "cloud meta":
                return "started=" + cloud.getMetaData(num(w, 2), num(w, 3));
            case "cloud read":
                cloud.readFile(word(w, 3), num(w, 2), num(w, 4));
                return "";
            case "cloud local": {
                byte[][] buffer = new byte[1][];
                int[] status = new int[1];
                String description = cloud.readLocalFile(word(w, 3), num(w, 2), buffer, status);
                return "description=" + description + " data=" + (buffer[0] == null ? null : new String(buffer[0], StandardCharsets.UTF_8)) + " status=" + status[0];
            }
            case "cloud keeplocal":
                return "result=" + cloud.resolveFileWithLocal(word(w, 3), num(w, 2));
            case "cloud keepremote": {
                int[] status = new int[1];
                String description = cloud.resolveFileWithRemote(word(w, 3), num(w, 2), status);
                return "description=" + description + " status=" + status[0];
            }
            case "cloud metered":
                cloud.allowMeteredConnection(Boolean.parseBoolean(word(w, 2)));
                return "";
            case "iap init":
                return "init=" + iap.init(new String(Files.readAllBytes(Paths.get(word(w, 2))), StandardCharsets.UTF_8));
            case "iap loaded":
                return "loaded=" + iap.isLoaded();
            case "iap price":
                return "price=" + iap.getPrice(num(w, 2));
            case "iap desc":
                return "description=" + iap.getDescription(num(w, 2));
            case "iap buy":
                iap.startPurchase(num(w, 2));
                return "";
            case "iap pending": {
                StringBuilder ids = new StringBuilder("pending=" + iap.getNumPendingPurchases() + " ids=");
                for (int i = 0, n = iap.getNumPendingPurchases(); i < n; i++) {
                    ids.append(i > 0 ? "," : "").append(iap.getPendingPurchaseProductId(i));
                }
                return ids.toString();
            }
            case "iap finish":
                iap.finishPurchase(num(w, 2));
                return "";
            case "iap finishpending":
                iap.finishPendingPurchase(num(w, 2));
                return "";
            case "iap state":
                return "state=" + iap.getPurchaseState(num(w, 2));
            case "iap restore":
                iap.restorePurchases();
                return "";
            case "iap refresh":
                iap.requestRefresh();
                return "";
            case "iap destroy":
                iap.destroy();
                return "";
            default:
                break;
        }
        if (w.get(0).equals("update")) {
            float ms;
            try {
                ms = w.size() > 2 ? Float.parseFloat(w.get(2)) : 16f;
            } catch (NumberFormatException e) {
                throw new CommandError("not a number: " + w.get(2));
            }
            for (int i = 0, frames = num(w, 1); i < frames; i++) {
                cloud.update(ms);
                iap.update(ms);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep((long) ms);
                showConsentScreen();
            }
            return "";
        }
        return "unknown command: " + String.join(" ", w);
    }

    private static String field(SoftKeyboard keyboard) {
        return keyboard.inputView == null ? "field: none" : "field: \"" + keyboard.inputView.getText() + "\"";
    }

    private void showConsentScreen() {
        ShadowActivity.IntentSenderRequest request = shadowOf((Activity) activity).getLastIntentSenderRequest();
        if (request != null && request != consentShown) {
            consentShown = request;
            System.out.println("consent screen shown (request code " + request.requestCode + "): answer with consent ok|cancel");
        }
    }

    /** Plays the device's network: wifi (unmetered), metered, or none. */
    public void network(String kind) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        shadow.setDefaultNetworkActive(!kind.equals("none"));
        if (manager.getActiveNetwork() != null) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            if (kind.equals("wifi")) {
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }
            shadow.setNetworkCapabilities(manager.getActiveNetwork(), caps);
        }
    }
}
