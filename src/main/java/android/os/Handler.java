/*
 * The looper is ignored; post runs the task before returning and reports true.
 */
package android.os;

/** Android handler. Desktop runs posted work immediately on the caller's thread. */
public class Handler {
    public Handler(Looper looper) { }

    public final boolean post(Runnable r) {
        r.run();
        return true;
    }
}
