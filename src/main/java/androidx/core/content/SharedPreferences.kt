/*
 * The KTX form of a preferences edit: run the changes on an editor, then apply them.
 */
package androidx.core.content

import android.content.SharedPreferences

/** Runs [action] on a new editor and applies it; [commit] is accepted for the Android form. */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
