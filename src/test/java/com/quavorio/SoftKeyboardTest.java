/*
 * Checks the soft-keyboard field through engine commands. Each test starts with the field shown
 * and filled with "Farm 1". Enter and back each report the text once, with false or true, and
 * remove the field, while hide removes it without a report.
 */
package com.quavorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.NativeCallbacks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {

    private Engine engine;
    private SoftKeyboard keyboard;

    @Before
    public void start() throws Exception {
        NativeCallbacks.calls.clear();
        engine = new Engine(Robolectric.buildActivity(MainActivity.class).setup().get());
        keyboard = engine.activity.softKeyboard;
        // The quotes keep the space, so the field holds "Farm 1" and has focus.
        engine.execute("kb show \"Farm 1\"");
    }

    @Test
    public void enterReportsTypedText() throws Exception {
        assertEquals("Farm 1", keyboard.inputView.getText().toString());
        assertTrue(keyboard.inputView.hasFocus());
        // The typed text is appended, giving "Farm 1 North".
        engine.execute("kb type \" North\"");
        engine.execute("kb enter");
        // Enter reports the text with false, and back reports it with true.
        assertEquals("[nativeReportResult(\"Farm 1 North\", false)]", NativeCallbacks.calls.toString());
        assertNull(keyboard.inputView);
    }

    @Test
    public void backCancels() throws Exception {
        engine.execute("kb back");
        assertEquals("[nativeReportResult(\"Farm 1\", true)]", NativeCallbacks.calls.toString());
        assertNull(keyboard.inputView);
    }

    @Test
    public void hideRemovesFieldWithoutReport() throws Exception {
        // Counting before hide shows that hide removes exactly one child view from contentFrame.
        int children = keyboard.contentFrame.getChildCount();
        engine.execute("kb hide");
        assertNull(keyboard.inputView);
        assertEquals(children - 1, keyboard.contentFrame.getChildCount());
        assertTrue(NativeCallbacks.calls.isEmpty());
    }
}
