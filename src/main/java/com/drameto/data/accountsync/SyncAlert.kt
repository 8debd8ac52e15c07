/*
 * Fixed set of alert values that account sync can report.
 */
package com.drameto.data.accountsync

/** Alerts the account sync can raise. */
enum class SyncAlert {
    SIGNED_OUT_ELSEWHERE,

    UNREACHABLE,

    SIGN_IN_AGAIN,
}
