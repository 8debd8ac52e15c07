/*
 * Desktop has no system toast: show writes the text to standard error, so the message is not lost.
 */
package android.widget;

import android.content.Context;

/** Android {@code Toast} subset. */
public final class Toast {
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    private final CharSequence text;

    private Toast(CharSequence text) {
        this.text = text;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return new Toast(text);
    }

    public void show() {
        System.err.println(text);
    }
}
