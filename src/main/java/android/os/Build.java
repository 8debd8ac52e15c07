/*
 * Exposes a fixed SDK_INT so every version check takes the same branch.
 */
package android.os;

/** Android's build facts; the Desktop stand-in reports a modern platform API level. */
public final class Build {
    private Build() { }

    public static final class VERSION {
        public static final int SDK_INT = 34;

        private VERSION() { }
    }
}
