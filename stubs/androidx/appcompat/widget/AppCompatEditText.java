/*
 * Stand-in for the app-compat EditText (not the real library): a plain android.widget.EditText.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

public class l_2 extends EditText {
    public l_2(Context context) {
        super(context);
    }
}
