/*
 * Keeps string key/value pairs in memory, loading them once from a sealed file at construction and
 * rewriting the whole file on every commit. Reads go straight to the in-memory Properties, while
 * writes are staged in an editor and merged under this object's lock before the full set is stored
 * in Properties text form and sealed to disk. Booleans are kept as the strings true and false.
 */
package android.content;

import com.drameto.data.storage.SealedFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Sealed key/value preferences persisted through {@link SealedFile}.
 */
final class FilePreferences implements SharedPreferences {
    private final File file;
    private final Properties values = new Properties();

    FilePreferences(File file) {
        this.file = file;
        try {
            // A missing file leaves the set empty; an existing one is read whole through
            // SealedFile before parsing.
            if (file.exists()) values.load(new ByteArrayInputStream(SealedFile.INSTANCE.readBytes(file)));
        } catch (Exception ignored) {
            values.clear();                                   // a corrupt preferences file resets
        }
    }

    private synchronized String raw(String key) { return values.getProperty(key); }

    @Override public synchronized Map<String, ?> getAll() {
        Map<String, String> out = new HashMap<>();
        for (String k : values.stringPropertyNames()) out.put(k, values.getProperty(k));
        return out;
    }

    @Override
    public String getString(String key, String defValue) {
        String v = raw(key);
        return v != null ? v : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String v = raw(key);
        // Any stored text other than true (case-insensitive) reads as false, e.g. a value put with
        // putString as yes.
        return v != null ? Boolean.parseBoolean(v) : defValue;
    }

    @Override public synchronized boolean contains(String key) { return values.containsKey(key); }

    @Override
    public Editor edit() {
        return new Editor() {
            private final Map<String, String> puts = new HashMap<>();
            private final Set<String> removes = new HashSet<>();
            private boolean clear;

            @Override public Editor putString(String key, String value) {
                // A null value turns into a removal, since Properties cannot hold null.
                if (value == null) return remove(key);
                puts.put(key, value);
                // A later put cancels an earlier remove of the same key, and remove does the
                // reverse, so the last call for a key wins.
                removes.remove(key);
                return this;
            }
            @Override public Editor putBoolean(String key, boolean value) {
                return putString(key, Boolean.toString(value));
            }
            @Override public Editor remove(String key) {
                removes.add(key);
                puts.remove(key);
                return this;
            }
            @Override public Editor clear() { clear = true; return this; }

            public boolean commit() {
                synchronized (FilePreferences.this) {
                    // Clear runs first, then removals, then puts, so a clear in this editor wipes
                    // older stored values but keeps this editor's own puts.
                    if (clear) values.clear();
                    for (String k : removes) values.remove(k);
                    values.putAll(puts);
                    // Returns false if storing or writing fails, but the in-memory change stays
                    // applied either way.
                    return save();
                }
            }

            // Runs synchronously, so apply blocks on the file write just like commit.
            @Override public void apply() { commit(); }
        };
    }

    private boolean save() {
        try {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            values.store(plain, null);
            SealedFile.INSTANCE.writeBytes(file, plain.toByteArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
