/*
 * Hands out an application context rooted at one directory, creating it and a files subdirectory
 * on demand, and caches one preferences object per name so every caller shares the same in-memory
 * values.
 */
package android.content;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Android {@code Context} subset backed by a sealed-file preferences store. */
public class Context {
    public static final int MODE_PRIVATE = 0;

    private final File root;
    private final Map<String, SharedPreferences> prefs = new HashMap<>();

    public Context(File root) {
        this.root = root;
        root.mkdirs();
    }

    public Context getApplicationContext() { return this; }

    public File getFilesDir() {
        File f = new File(root, "files");
        f.mkdirs();
        return f;
    }

    /**
     * Synchronized so two threads asking for one name get the same instance; the mode argument is
     * ignored.
     */
    public synchronized SharedPreferences getSharedPreferences(String name, int mode) {
        return prefs.computeIfAbsent(name, n -> new FilePreferences(new File(root, "prefs/" + n + ".sealed")));
    }

    /** Always null on Desktop. */
    public <T> T getSystemService(Class<T> type) { return null; }
}
