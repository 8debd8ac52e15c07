/*
 * Opens named SharedPreferences stores in private mode through the swappable open function, so
 * every get call goes through whatever open currently holds.
 */
package com.drameto.data.storage

import android.content.Context
import android.content.SharedPreferences

/** Opens the app's named [SharedPreferences] stores. */
object KlangPrefs {

    /** How a named store is opened; replaceable at runtime. */
    @Volatile
    var open: (Context, String) -> SharedPreferences =
        { context, name -> context.getSharedPreferences(name, Context.MODE_PRIVATE) }

    fun get(context: Context, name: String): SharedPreferences = open(context, name)
}
