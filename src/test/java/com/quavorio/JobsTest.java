package com.quavorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.NativeCallbacks;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Engine engine;

    @Before
    public void start() throws Exception {
        NativeCallbacks.calls.clear();
        System.setProperty("drive.dir", Files.createTempDirectory("drive").toString());
        System.setProperty("signin.email", "ann@example.com");
        System.setProperty("billing.catalog", "examples/catalog.properties");
        engine = new Engine(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void clear() {
        System.clearProperty("signin.email");
    }

    @Test
    public void interactiveSignInIsRememberedForSilentSignIn() throws Exception {
        assertEquals("signedIn=false name= email=", engine.execute("signin silent"));
        assertEquals("signedIn=true name= email=ann@example.com", engine.execute("signin interactive"));
        assertEquals("signedIn=true name= email=ann@example.com", engine.execute("signin silent"));
        assertEquals(3, NativeCallbacks.calls.size());
    }

    @Test
    public void signInWithoutAccountIsRefused() throws Exception {
        System.clearProperty("signin.email");
        assertEquals("signedIn=false name= email=", engine.execute("signin interactive"));
        assertEquals("[nativeCallbackOnFinishUserProfileSync(true)]", NativeCallbacks.calls.toString());
    }

    @Test
    public void savedFileUploadsAfterConsentAndReadsBack() throws Exception {
        engine.execute("signin interactive");
        engine.execute("update 1");
        assertEquals("cloudAvailable=false", engine.execute("consent cancel"));
        assertEquals("cloudAvailable=true", engine.execute("consent ok"));
        engine.execute("cloud session Slot1");
        engine.execute("cloud write 0 save.xml Day3 hello");
        assertEquals("uploadState=1", engine.execute("cloud state 0 save.xml"));
        engine.execute("update 100 16");
        assertEquals("uploadState=0", engine.execute("cloud state 0 save.xml"));
        engine.execute("cloud meta 0 7");
        engine.execute("update 3");
        assertTrue(NativeCallbacks.calls.contains("nativeCallbackGetMetaData([save.xml], [Day3], [null], [false], 0, 7)"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        assertEquals("init=false", engine.execute("iap init pom.xml"));
        assertEquals("init=true", engine.execute("iap init examples/iap.xml"));
        assertEquals("description=Not Available", engine.execute("iap desc 9"));
        engine.execute("iap buy 9");
        engine.execute("iap buy 1");
        engine.execute("update 2");
        assertEquals("[nativeCallbackPurchaseComplete(9, 3), nativeCallbackPurchaseComplete(1, 4)]",
                NativeCallbacks.calls.toString());
        assertFalse(engine.execute("iap pending").contains("pending=1"));
    }
}
