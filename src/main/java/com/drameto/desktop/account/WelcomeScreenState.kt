/*
 * Models each step of the welcome flow as one case of a sealed interface, so a `when` over the
 * state must handle every case. Most cases carry an optional error message and a busy flag, and
 * the email travels with the code and start-over cases.
 */
package com.drameto.desktop.account

/** What the welcome screen is showing. */
sealed interface WelcomeScreenState {
    data class SignIn(val error: String? = null, val busy: Boolean = false) : WelcomeScreenState
    data class Create(val error: String? = null, val busy: Boolean = false) : WelcomeScreenState

    /** Entering the code sent to the given email. */
    data class Code(val email: String, val error: String? = null, val busy: Boolean = false) : WelcomeScreenState
    data class Recovery(val words: List<String>, val ask: Int, val error: String? = null) : WelcomeScreenState
    data class Forgot(val error: String? = null, val busy: Boolean = false) : WelcomeScreenState
    /**
     * codeSent lets one email stay on this screen both before and after a code goes out.
     */
    data class StartOver(val email: String, val codeSent: Boolean = false, val error: String? = null, val busy: Boolean = false) : WelcomeScreenState

    /** A code and its QR form for the phone, valid until [expiresAt]. */
    data class Phone(val code: String, val qr: String, val expiresAt: Long) : WelcomeScreenState
    data class PhoneCheck(val words: List<String>) : WelcomeScreenState
    data class PhoneFailed(val error: String) : WelcomeScreenState

    /** Import in progress. */
    data class Bringing(val progress: ImportState) : WelcomeScreenState
    /**
     * An object, since the finished state carries no data.
     */
    object Done : WelcomeScreenState
}
