/*
 * Lists the five states this device's share of a session can be in, from off through refused.
 */
package com.drameto.data.connect

/** The state of this device's share of a session. */
enum class LinkStatus {
    Off,          // not sharing, or signed out
    Connecting,   // sharing, but the session is not confirmed yet
    Online,       // in the session
    Unavailable,  // the session could not be reached
    Refused,      // the session was turned away
}
