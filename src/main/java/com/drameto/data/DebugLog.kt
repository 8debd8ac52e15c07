/*
 * The app's diagnostic log: one line per event on standard error, tagged by the part that wrote
 * it.
 */
package com.drameto.data

/** Tagged log lines: [w] for failures (with the cause), [i] for notable events, [d] for detail. */
object DebugLog {
    fun w(tag: String, msg: String, t: Throwable? = null) = line('W', tag, msg, t)

    fun i(tag: String, msg: String) = line('I', tag, msg, null)

    fun d(tag: String, msg: String) = line('D', tag, msg, null)

    private fun line(level: Char, tag: String, msg: String, t: Throwable?) {
        val cause = t?.let { ": ${it::class.java.simpleName}: ${it.message}" }.orEmpty()
        System.err.println("$level/$tag: $msg$cause")
    }
}
