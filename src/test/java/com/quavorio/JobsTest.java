/*
 * Drives the game's Java side end to end through text commands to Engine.execute, on a
 * MainActivity built by Robolectric. It checks the replies and the native calls recorded as
 * strings in NativeCallbacks.calls. System properties set the signed-in account, the directory
 * that holds the remote files and the product catalog, and single tests add a drive limit or
 * delay. Cloud tests keep one order: sign in, update, consent, open a session, write, then update
 * until the upload settles, which uploaded bundles. Some tests call the activity's helpers
 * directly to inject billing answers or a sign-in result.
 */
package com.quavorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import engine.NativeCallbacks;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Engine engine;
    private MainActivity activity;
    private Path drive;

    @Before
    public void start() throws Exception {
        // The list is static and shared by every test, so it is emptied here so that each test
        // sees only its own calls.
        NativeCallbacks.calls.clear();
        // Each test gets a new empty directory, so remote() can only find the save.xml entry that
        // this test wrote.
        drive = Files.createTempDirectory("drive");
        System.setProperty("drive.dir", drive.toString());
        // This is the account that an interactive sign-in finds; signInWithoutAccountIsRefused
        // clears it to have none.
        System.setProperty("signin.email", "ann@example.com");
        System.setProperty("billing.catalog", "examples/catalog.properties");
        // setup() runs create, start and resume, so every helper exists and the sign-in helper has
        // seen onStart and onResume before any command.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = new Engine(activity);
    }

    @After
    public void clear() {
        // Properties that single tests set are cleared here; drive.dir and billing.catalog are not
        // cleared, but start sets them again before every test.
        System.clearProperty("signin.email");
        System.clearProperty("drive.limit");
        System.clearProperty("drive.latencyMs");
    }

    /**
     * Leaves save.xml in slot 0 uploaded with description Day3. The final update settles the
     * upload, as savedFileUploadsAfterConsentAndReadsBack shows by reaching uploadState=0.
     */
    private void uploaded(String data) throws Exception {
        engine.execute("signin interactive");
        engine.execute("update 1");
        engine.execute("consent ok");
        engine.execute("cloud session Slot1");
        engine.execute("cloud write 0 save.xml Day3 " + data);
        engine.execute("update 100 16");
    }

    /** The remote entry of save.xml, as another device leaves it. */
    private Path remote(String suffix) throws Exception {
        // The try closes the directory listing. A file that cannot be read counts as no match, and
        // if nothing matches, get() throws NoSuchElementException.
        try (Stream<Path> files = Files.list(drive)) {
            Path entry = files.filter(f -> {
                try {
                    return Files.readString(f).contains("title=save.xml");
                } catch (Exception e) {
                    return false;
                }
            }).findFirst().get();
            // The suffix swap gives the sibling file; for example, suffix ".data" turns
            // X.properties into X.data.
            return Paths.get(entry.toString().replace(".properties", suffix));
        }
    }

    @Test
    public void interactiveSignInIsRememberedForSilentSignIn() throws Exception {
        // A silent sign-in before any interactive one finds no account; after the interactive one,
        // it returns the same email.
        assertEquals("signedIn=false name= email=", engine.execute("signin silent"));
        assertEquals("signedIn=true name= email=ann@example.com", engine.execute("signin interactive"));
        assertEquals("signedIn=true name= email=ann@example.com", engine.execute("signin silent"));
        // There is one native call per signin command, including the silent one that failed.
        assertEquals(3, NativeCallbacks.calls.size());
    }

    @Test
    public void signInWithoutAccountIsRefused() throws Exception {
        System.clearProperty("signin.email");
        assertEquals("signedIn=false name= email=", engine.execute("signin interactive"));
        // A refused sign-in still reports a profile sync with true.
        assertEquals("[nativeCallbackOnFinishUserProfileSync(true)]", NativeCallbacks.calls.toString());
    }

    @Test
    public void cancelledConsentLeavesCloudUnavailable() throws Exception {
        engine.execute("signin interactive");
        engine.execute("update 1");
        assertEquals("cloudAvailable=false", engine.execute("consent cancel"));
    }

    @Test
    public void savedFileUploadsAfterConsentAndReadsBack() throws Exception {
        engine.execute("signin interactive");
        engine.execute("update 1");
        assertEquals("cloudAvailable=true", engine.execute("consent ok"));
        engine.execute("cloud session Slot1");
        engine.execute("cloud write 0 save.xml Day3 hello");
        // Right after the write the state is 1, and it reaches 0 only once updates have run.
        assertEquals("uploadState=1", engine.execute("cloud state 0 save.xml"));
        engine.execute("update 100 16");
        assertEquals("uploadState=0", engine.execute("cloud state 0 save.xml"));
        engine.execute("cloud meta 0 7");
        engine.execute("update 3");
        // 7 is the id given to cloud meta and comes back as the last argument; the 0 before it
        // differs from the 1 seen after a cancel.
        assertTrue(NativeCallbacks.calls.contains("nativeCallbackGetMetaData([save.xml], [Day3], [null], [false], 0, 7)"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        // A file that is not a valid purchase config gives init=false; the test then reads
        // examples/iap.xml.
        assertEquals("init=false", engine.execute("iap init pom.xml"));
        assertEquals("init=true", engine.execute("iap init examples/iap.xml"));
        // Id 9 gets the fallback text, yet it is still bought below and gets its own completion
        // call.
        assertEquals("description=Not Available", engine.execute("iap desc 9"));
        engine.execute("iap buy 9");
        engine.execute("iap buy 1");
        // The billing client's answers are posted to the main looper, so they only arrive while
        // these updates run.
        engine.execute("update 2");
        // Calls arrive in the order bought, and id 9 ends with code 3 where id 1 ends with 4.
        assertEquals("[nativeCallbackPurchaseComplete(9, 3), nativeCallbackPurchaseComplete(1, 4)]",
                NativeCallbacks.calls.toString());
        assertFalse(engine.execute("iap pending").contains("pending=1"));
    }

    @Test
    public void saveOverQuotaReachesUploadError() throws Exception {
        uploaded("hello");
        // The limit is set only after the first upload, so "hello" still goes up and only the
        // second write fails.
        System.setProperty("drive.limit", "6");
        engine.execute("cloud write 0 save.xml Day4 toolong");
        engine.execute("update 100 16");
        assertEquals("uploadState=1", engine.execute("cloud state 0 save.xml"));
        // The failed upload keeps state 1 and reports code 3 with null descriptions.
        assertTrue(NativeCallbacks.calls.toString(), NativeCallbacks.calls.contains("nativeHandleUploadError(\"save.xml\", null, null, false, 3, 0)"));
    }

    @Test
    public void remoteChangedByAnotherDeviceIsAConflictResolvedWithRemote() throws Exception {
        uploaded("hello");
        Path entry = remote(".properties");
        // The regex . does not cross line ends, so only the etag line is replaced; with the
        // description changed to Day5, the entry now looks like another device's save.
        Files.writeString(entry, Files.readString(entry).replaceAll("etag=.*", "etag=other").replace("Day3", "Day5"));
        Files.writeString(remote(".data"), "other");
        engine.execute("cloud write 0 save.xml Day4 mine");
        engine.execute("update 100 16");
        // The write meets a different etag and reports code 2 with the local description Day4 and
        // the remote Day5.
        assertTrue(NativeCallbacks.calls.toString(), NativeCallbacks.calls.contains("nativeHandleUploadError(\"save.xml\", \"Day4\", \"Day5\", false, 2, 0)"));
        // Keeping the remote copy gives back its description, Day5, with status 0.
        assertEquals("description=Day5 status=0", engine.execute("cloud keepremote 0 save.xml"));
        engine.execute("cloud read 0 save.xml 8");
        engine.execute("update 20 16");
        // Index 2 means exactly two calls came before the read; the data read back is the remote
        // "other", not the local "mine".
        assertEquals("nativeCallbackOnReadFileFinished(\"save.xml\", \"Day5\", null, false, bytes \"other\", 0, 8)", NativeCallbacks.calls.get(2));
    }

    @Test
    public void remoteDeletedIsCreatedAgainOnTheNextTry() throws Exception {
        uploaded("hello");
        Files.delete(remote(".data"));
        Files.delete(remote(".properties"));
        engine.execute("cloud write 0 save.xml Day4 again");
        engine.execute("update 100 16");
        // With both remote files gone, the first try fails and leaves state 1.
        assertEquals("uploadState=1", engine.execute("cloud state 0 save.xml"));
        // Only after this direct update(15000f) does the next run of updates bring the state to 0
        // and create the remote data again.
        activity.cloudDevice.update(15000f);
        engine.execute("update 100 16");
        assertEquals("uploadState=0", engine.execute("cloud state 0 save.xml"));
        assertEquals("again", Files.readString(remote(".data")));
    }

    @Test
    public void uploadRunningWhenAuthorizationRenewsIsTriedAgain() throws Exception {
        uploaded("hello");
        // The delay keeps the upload running while the sign-in result arrives below.
        System.setProperty("drive.latencyMs", "100");
        engine.execute("cloud write 0 save.xml Day4 again");
        activity.cloudDevice.update(15000f);
        // Calling onActivityResult directly sends the result through MainActivity to every helper
        // while the upload is still running.
        activity.onActivityResult(GoogleCloudDevice.SIGN_IN_REQUEST_CODE, Activity.RESULT_OK, null);
        System.clearProperty("drive.latencyMs");
        engine.execute("update 100 16");
        // The running upload's result was not taken, so the file is still in state 1.
        assertEquals("uploadState=1", engine.execute("cloud state 0 save.xml"));
        activity.cloudDevice.update(15000f);
        engine.execute("update 100 16");
        // The dropped result had reached the drive, so the next try meets its new etag.
        assertTrue(NativeCallbacks.calls.toString(), NativeCallbacks.calls.contains("nativeHandleUploadError(\"save.xml\", \"Day4\", \"Day4\", false, 2, 0)"));
    }

    @Test
    public void cancelledMetadataRequestFails() throws Exception {
        uploaded("hello");
        // Clears the calls made by uploaded, so only the metadata answer is left to compare.
        NativeCallbacks.calls.clear();
        // The long delay keeps the metadata request running until the cancel.
        System.setProperty("drive.latencyMs", "2000");
        engine.execute("cloud meta 0 7");
        // Progress is 0.0 before the cancel and 1.0 after it.
        assertEquals("progress=0.0", engine.execute("cloud progress 7"));
        engine.execute("cloud cancel 7");
        engine.execute("update 20 16");
        assertEquals("progress=1.0", engine.execute("cloud progress 7"));
        // A cancelled request still answers with the saved name and description, but with status 1
        // instead of 0.
        assertEquals("[nativeCallbackGetMetaData([save.xml], [Day3], [null], [false], 1, 7)]", NativeCallbacks.calls.toString());
    }

    @Test
    public void meteredNetworkWaitsUntilAllowed() throws Exception {
        // The network is set to metered before the upload starts, so the upload waits.
        engine.network("metered");
        uploaded("hello");
        // The state stays 1 while uploads on a metered network are not allowed.
        assertEquals("uploadState=1", engine.execute("cloud state 0 save.xml"));
        engine.execute("cloud metered true");
        engine.execute("update 100 16");
        assertEquals("uploadState=0", engine.execute("cloud state 0 save.xml"));
    }

    /** A paid purchase, made by the test alone: the billing stand-in never reports one. */
    private static Purchase paid(String sku) throws Exception {
        // The JSON holds one product id, purchaseState 1, order o1 and token t1. The signature
        // string is fixed, not one made with the store's key.
        return new Purchase("{\"orderId\":\"o1\",\"productIds\":[\"" + sku + "\"],\"purchaseState\":1,\"purchaseToken\":\"t1\"}", "c2lnbmVk");
    }

    @Test
    public void badSignatureAndAlreadyOwnedFailTheActivePurchase() throws Exception {
        engine.execute("iap init examples/iap.xml");
        engine.execute("iap buy 1");
        // The purchase answer carries response 0 with the made-up purchase, and purchase 1 still
        // fails with code 3.
        activity.iapDevice.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(paid("coins_small")));
        engine.execute("iap buy 2");
        // Response 7 with no purchases also fails purchase 2 with code 3.
        activity.iapDevice.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(7).build(), null);
        engine.execute("update 2");
        assertEquals("[nativeCallbackPurchaseComplete(1, 3), nativeCallbackPurchaseComplete(2, 3)]",
                NativeCallbacks.calls.toString());
        // Neither failed purchase is left pending.
        assertEquals("pending=0 ids=", engine.execute("iap pending"));
    }

    @Test
    public void consumedPurchaseIsCountedAndReadBackByANewDevice() throws Exception {
        engine.execute("iap init examples/iap.xml");
        // A consume answer with response 6 counts nothing.
        activity.iapDevice.onConsumeResponse(BillingResult.newBuilder().setResponseCode(6).build(), "t1", paid("coins_small"), false, false);
        assertEquals("pending=0 ids=", engine.execute("iap pending"));
        activity.iapDevice.onConsumeResponse(BillingResult.newBuilder().setResponseCode(0).build(), "t1", paid("coins_small"), false, false);
        activity.iapDevice.onConsumeResponse(BillingResult.newBuilder().setResponseCode(0).build(), "t2", paid("season_pass"), false, false);
        // The asserts show that the coins_small consume counts as id 1 and season_pass as id 2; id
        // 2 stays in state 1 until it is finished.
        assertEquals("state=1", engine.execute("iap state 2"));
        engine.execute("iap finish 2");
        assertEquals("state=0", engine.execute("iap state 2"));
        // A second activity and engine still see id 1 pending, so the count outlives the first
        // activity.
        Engine next = new Engine(Robolectric.buildActivity(MainActivity.class).setup().get());
        next.execute("iap init examples/iap.xml");
        assertEquals("pending=1 ids=1", next.execute("iap pending"));
        next.execute("iap finish 1");
        assertEquals("pending=0 ids=", next.execute("iap pending"));
    }
}
