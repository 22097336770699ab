/*
 * Shows an input field pinned to the bottom of the activity's content frame, opens the soft
 * keyboard for it, and passes the final text to native code. showSoftKeyboard builds and attaches
 * the field on the UI thread. An enter or back key in that field calls finishInput, which detaches
 * the field, hides the keyboard and calls nativeReportResult with a cancel flag. hideSoftKeyboard
 * removes the field and the keyboard without reporting anything. The shared state is inputView,
 * which holds the attached field and is cleared whenever the field is removed.
 */
package com.quavorio;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;

public class SoftKeyboard {

    // Input view that reports enter and back key presses back to native.
    class ImeAwareEditText extends AppCompatEditText {
        public ImeAwareEditText(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Enter reports the current text as accepted, with cancel false. The event still goes
            // to the superclass afterwards, so its default key handling also runs.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                finishInput(getText().toString(), false);
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // onKeyPreIme sees back before the input method uses it to close the keyboard, so back
            // is reported as a cancel along with whatever text was typed.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finishInput(getText().toString(), true);
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    public MainActivity activity;
    /**
     * Set in showSoftKeyboard and cleared by finishInput and hideSoftKeyboard, so it is null
     * whenever no field is attached.
     */
    public ImeAwareEditText inputView = null;
    public InputMethodManager inputMethodManager = null;
    public FrameLayout contentFrame = null;
    // The left and right cutout size to offset the input text.
    public int cutoutInset = 0;

    public SoftKeyboard(MainActivity activity) {
        this.activity = activity;
        inputMethodManager = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        contentFrame = (FrameLayout) activity.findViewById(android.R.id.content);
        cutoutInset = 0;
        // The inset is the larger of the two insets on one axis: top and bottom at rotation 0 or
        // 180, left and right at 90 or 270. For example, insets of 0 and 80 give 80, which is
        // applied on both sides. It is measured once here, so a later rotation does not change it.
        DisplayCutout cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
        if (cutout != null) {
            switch(activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    cutoutInset = Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom());
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    cutoutInset = Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
                    break;
            }
        }
    }

    /**
     * The null check stops a second call from removing the field twice, but the keyboard hide and
     * the native report still run on every call.
     */
    public void finishInput(String text, boolean cancel) {
        if (inputView != null) {
            // Detach the inputView from its hierarchy
            ViewGroup layout = (ViewGroup) inputView.getParent();
            layout.removeView(inputView);
            inputView = null;
        }
        // Hide the keyboard.
        inputMethodManager.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);

        // Report the status of the keyboard operation back to native.
        nativeReportResult(text, cancel);
    }

    /**
     * initValue becomes the field's starting text. The work is posted to the UI thread, so the
     * field exists only once the Runnable runs, not when this method returns.
     */
    public void showSoftKeyboard(final String initValue) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // View changes must run on the UI thread.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;

                // Create an input view and attach it over the native view.
                inputView = new ImeAwareEditText(activity);
                inputView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                inputView.setLayoutParams(params);
                inputView.setText(initValue);
                inputView.setBackgroundColor(Color.BLACK);
                inputView.setTextColor(Color.WHITE);
                inputView.requestFocus();
                // Horizontal padding equals cutoutInset on both sides so the text stays clear of
                // the cutout; vertical padding is zero.
                inputView.setPadding(cutoutInset, 0, cutoutInset, 0);
                contentFrame.addView(inputView);

                // And finally show the keyboard
                inputMethodManager.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Unlike finishInput, this never calls nativeReportResult, so native code gets no result for
     * input closed this way.
     */
    public void hideSoftKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // First, hide the keyboard
                inputMethodManager.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);
                if (inputView != null) {
                    // Detach the inputView from its hierarchy
                    ViewGroup layout = (ViewGroup) inputView.getParent();
                    layout.removeView(inputView);
                    inputView = null;
                }
            }
        });

    }

    /**
     * Implemented in native code; it receives the final text and whether the input was cancelled.
     */
    native void nativeReportResult(String finalValue, boolean canceled);

}
