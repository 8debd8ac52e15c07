/*
 * Lists the fixed set of places where playback can be started from.
 */
package com.drameto.data.model

enum class PlaybackSourceType {
    HOME,
    SEARCH,
    HISTORY,
    REPLAY,
    EXPLORE,
    BROWSE,
    SHARED_LINK,
    QUEUE;
}
