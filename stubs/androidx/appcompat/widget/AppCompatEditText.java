/*
 * Stand-in for the app-compat EditText (not the real library): a plain android.widget.EditText.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context) {
        super(context);
    }
}
