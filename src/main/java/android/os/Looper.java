/*
 * One main looper: the Swing event thread. myLooper answers it on that thread and null elsewhere.
 */
package android.os;

import javax.swing.SwingUtilities;

/** Android {@code Looper} subset; Desktop's main thread is the Swing event dispatch thread. */
public final class Looper {
    private static final Looper MAIN = new Looper();

    private Looper() { }

    public static Looper getMainLooper() { return MAIN; }

    public static Looper myLooper() { return SwingUtilities.isEventDispatchThread() ? MAIN : null; }
}
