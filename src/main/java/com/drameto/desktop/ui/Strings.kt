/*
 * Section captions the queue panels share. The local queue (QueuePanel) writes the same words
 * inline; a remote device's queue (RemoteQueuePanel) has no context name, so its middle section
 * uses the plain "Next up".
 */
package com.drameto.desktop.ui

/** Queue section captions. */
object Strings {
    /** Songs the listener added themselves. */
    const val addedFrom = "In your queue"
    /** The songs of what is being played from. */
    const val queueSourceHeader = "Next up"
    /** Songs autoplay appended. */
    const val autoplayFrom = "Autoplay · picked by Klang"
}
