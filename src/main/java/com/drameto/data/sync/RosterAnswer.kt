/*
 * The server's answer to a roster read: the sealed roster (null while none was ever written) and
 * the version a write must be made against.
 */
package com.drameto.data.sync

class RosterAnswer(val roster: ByteArray?, val version: Int)
