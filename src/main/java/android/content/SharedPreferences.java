/*
 * Declares the read and edit contract for named key/value preferences: reads take a key and a
 * default, and changes go through an Editor whose calls chain and take effect on apply.
 */
package android.content;

import java.util.Map;

/** The {@code SharedPreferences} subset provided on Desktop. */
public interface SharedPreferences {
    String getString(String key, String defValue);

    boolean getBoolean(String key, boolean defValue);

    boolean contains(String key);

    Map<String, ?> getAll();

    Editor edit();

    interface Editor {
        Editor putString(String key, String value);

        Editor putBoolean(String key, boolean value);

        Editor remove(String key);

        Editor clear();

        void apply();
    }
}
