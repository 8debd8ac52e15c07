/*
 * Drives the desktop welcome sheet as a state machine: each public action writes a
 * WelcomeScreenState to a StateFlow the UI observes, then runs its network work through step,
 * which cancels any step still in flight. Failures fall through to failed, which puts the mapped
 * message on whichever screen is current. The email, newPassword and recoveryWords fields carry
 * data between screens. Sign-in, phrase recovery, pairing and a confirmed recovery word all end in
 * bringLibrary, which follows import progress and lands on Done or back on sign-in. Pairing guards
 * its writes with linkGeneration, which back also bumps.
 */
package com.drameto.desktop.account

import com.drameto.data.sync.ApiError
import com.drameto.data.sync.KlangAccount
import com.drameto.data.sync.LinkTampered
import com.drameto.data.sync.PendingLink
import com.drameto.data.sync.RecoveryCode
import com.drameto.data.sync.WeakPassword
import com.drameto.data.sync.isAcceptablePassword
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Welcome sheet's conversation, outside the UI so it can be tested: sign in,
 * create an account, be paired by a phone, recover with the recovery phrase, or
 * start over.
 */
class WelcomeModel(
    private val sync: DesktopSync,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Read from sync on every access rather than stored, so each call uses whatever account sync
    // holds at that moment.
    private val account: KlangAccount get() = sync.account
    // Returns the injected clock's reading, so tests can supply their own time.
    fun now(): Long = clock()

    // Starts on an idle sign-in screen; only this class writes it, and the UI reads it through
    // screen.
    private val _screen = MutableStateFlow<WelcomeScreenState>(WelcomeScreenState.SignIn())
    val screen: StateFlow<WelcomeScreenState> = _screen.asStateFlow()

    /** The address passed from screen to screen, shown on the code screen. */
    private var email: String = ""
    /** Held only between "send the code" and "use the code", then erased. */
    private var newPassword: CharArray? = null
    /** The phrase in words, cleared the moment one is confirmed. */
    private var recoveryWords: List<String> = emptyList()

    /** The screen's job, so a tap on Back mid-sign-in can stop it cold. */
    private var job: Job? = null

    /**
     * The pairing flow's own generation. Closing QR and reopening it starts a new
     * link, and the old link's results must never land on the new screen.
     */
    private var linkGeneration = 0

    /**
     * How many times the pairing code has renewed itself after expiring, up to
     * [MAX_RENEWALS].
     */
    private var renewed = 0

    /** The link whose check words are on screen, answered through [wordsMatch]. */
    private var link: PendingLink? = null

    /** The person's answer to the check words: true signs this device in, false stops the pairing. */
    fun wordsMatch(matches: Boolean) {
        link?.confirm(matches)
        link = null
    }

    /**
     * Runs one step, replacing any step already in flight — a double-tapped
     * button, or the reconnect that follows a rotation, must not start the same
     * network call twice.
     *
     * A step's failure is shown on the screen it came from.
     */
    private fun step(work: suspend () -> Unit) {
        // Cancelling first means only the latest step can go on writing the screen; the old one
        // gets a CancellationException at its next suspension point.
        job?.cancel()
        job = scope.launch {
            try {
                work()
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled step is not reported on the screen as a failure.
                throw e
            } catch (e: Throwable) {
                // failed reads the screen as it is when the exception arrives, so a step that
                // already moved to another screen reports there.
                failed(e)
            }
        }
    }

    /** Maps a failure to this screen's message, keeping the result it was trying. */
    private fun failed(e: Throwable) {
        val message = messageFor(e)
        // Copying keeps each screen's other fields, such as the email on Code or sent on
        // StartOver, and clears busy; any other screen, such as Phone or Bringing, falls back to
        // sign-in carrying the message.
        _screen.value = when (val current = _screen.value) {
            is WelcomeScreenState.SignIn -> current.copy(message, false)
            is WelcomeScreenState.Create -> current.copy(message, false)
            is WelcomeScreenState.Code -> current.copy(error = message, busy = false)
            is WelcomeScreenState.Forgot -> current.copy(message, false)
            is WelcomeScreenState.StartOver -> current.copy(error = message, busy = false)
            else -> WelcomeScreenState.SignIn(message, false)
        }
    }

    // Sign in.

    /** Signs in with email and password, then brings the library. */
    fun signIn(email: String, password: String) {
        // Stored trimmed so the step and later screens reuse the same address.
        this.email = email.trim()
        _screen.value = WelcomeScreenState.SignIn(busy = true)
        step {
            try {
                // withChars zeroes its char copy of the password whether signIn returns or throws.
                withChars(password) { account.signIn(this.email, it) }
            } catch (e: ApiError) {
                // Both errors give one wording, so the screen never says which of the two was
                // wrong; other ApiErrors go on to failed.
                if (e is ApiError.Unauthorized || e is ApiError.WrongKey) {
                    _screen.value = WelcomeScreenState.SignIn(error = "That email and password don't match.")
                    return@step
                }
                throw e
            }
            // Reached only when signIn returned normally.
            bringLibrary()
        }
    }

    /** The new person's path, reached by choice from sign-in. */
    fun toCreate() { _screen.value = WelcomeScreenState.Create() }

    // Checks the address and the password locally before any network call; only a signup code is
    // requested here, and the account itself is made in confirmCode.
    fun create(email: String, password: String) {
        this.email = email.trim()
        if (!looksLikeEmail(this.email)) {
            _screen.value = WelcomeScreenState.Create(error = "Check the email address.")
            return
        }
        val chars = password.toCharArray()
        if (!isAcceptablePassword(chars)) {
            // A rejected password's chars are zeroed before returning.
            chars.fill('\u0000')
            _screen.value = WelcomeScreenState.Create(error = WEAK_PASSWORD)
            return
        }
        // A password left by an earlier attempt is zeroed before it is replaced, so at most one
        // pending password is held.
        newPassword?.fill('\u0000')
        newPassword = chars
        _screen.value = WelcomeScreenState.Create(busy = true)
        step {
            // The Code screen appears only after the request succeeds; a failure leaves Create
            // with busy cleared by failed.
            account.requestSignupCode(this.email)
            _screen.value = WelcomeScreenState.Code(this.email)
        }
    }

    // Uses the stored email and leaves the screen as it is; a failure lands on the current Code
    // screen.
    fun resendCode() = step { account.requestSignupCode(email) }

    fun confirmCode(code: String) {
        val password = newPassword
        // With no pending password, for instance after back erased it, the code can't be used, so
        // the person starts creating again.
        if (password == null) {
            toCreate()
            return
        }
        _screen.value = WelcomeScreenState.Code(email, busy = true)
        step {
            val recovery = try {
                account.signUp(email, code.trim(), password)
            } catch (e: ApiError) {
                // These three are read as a wrong code; the pending password is kept so another
                // code can be tried.
                if (e is ApiError.WrongKey || e is ApiError.BadRequest ||
                    e is ApiError.Unauthorized
                ) {
                    _screen.value = WelcomeScreenState.Code(
                        email,
                        error = "That code isn't right. Check the email and try again.",
                    )
                    return@step
                }
                throw e
            }
            // Erased only once signUp has succeeded.
            password.fill('\u0000')
            newPassword = null
            showRecovery(recovery)
        }
    }

    /**
     * The twelve words of the recovery phrase, one of them asked for at random
     * before the library is brought.
     */
    private fun showRecovery(code: String) {
        // Splits on single spaces; each piece becomes one listed word.
        val words = code.split(' ')
        recoveryWords = words
        // ask is 1-based, from 1 to 12, and confirmWord subtracts one to index the list: ask 3
        // checks words[2].
        _screen.value = WelcomeScreenState.Recovery(words, (1..12).random())
    }

    fun confirmWord(typed: String) {
        // Does nothing unless the recovery screen is showing.
        val current = _screen.value as? WelcomeScreenState.Recovery ?: return
        if (!wordMatches(typed, current.words[current.ask - 1])) {
            _screen.value = current.copy(error = "That isn't word ${current.ask}. Look again at the list.")
            return
        }
        // The words are dropped before the library step, so they are not held during the import.
        recoveryWords = emptyList()
        step { bringLibrary() }
    }

    // Recovery with the recovery phrase.

    fun toForgot() { _screen.value = WelcomeScreenState.Forgot() }

    /** Recovers with the phrase, then brings the library. */
    fun recover(email: String, words: String, newPassword: String) {
        this.email = email.trim()
        // A null from normalize means the words were not accepted, and nothing is sent.
        val normalized = RecoveryCode.normalize(words)
        if (normalized == null) {
            _screen.value =
                WelcomeScreenState.Forgot(error = "Those words aren't a recovery phrase. Check each one and their order.")
            return
        }
        _screen.value = WelcomeScreenState.Forgot(busy = true)
        step {
            try {
                withChars(newPassword) { account.recover(this@WelcomeModel.email, normalized, it) }
            } catch (e: ApiError) {
                if (e is ApiError.Unauthorized || e is ApiError.WrongKey) {
                    _screen.value =
                        WelcomeScreenState.Forgot(error = "Those recovery words don't match this account.")
                    return@step
                }
                throw e
            }
            bringLibrary()
        }
    }

    // Starting over with an emailed code, when the phrase is lost too.

    fun toStartOver() {
        // Pre-filled with the last address typed on any screen.
        _screen.value = WelcomeScreenState.StartOver(email)
    }

    fun sendStartOverCode(email: String) {
        this.email = email.trim()
        _screen.value = WelcomeScreenState.StartOver(this.email, busy = true)
        step {
            account.requestStartOverCode(this.email)
            // sent marks that the code went out; startOver keeps it true while busy.
            _screen.value = WelcomeScreenState.StartOver(this.email, codeSent = true)
        }
    }

    fun startOver(code: String, password: String) {
        // Uses the address stored by sendStartOverCode.
        _screen.value = WelcomeScreenState.StartOver(email, codeSent = true, busy = true)
        step {
            // Like a new account, starting over ends on the recovery screen, where a word must be
            // confirmed before the library comes.
            val recovery = withChars(password) { account.startOver(email, code.trim(), it) }
            showRecovery(recovery)
        }
    }

    // Pairing: let the phone sign this app in.

    /**
     * @param auto true when the link is opening itself again after its code
     * expired — the person did nothing, so the counter keeps running; false on the
     * button, a fresh start, which earns the five renewals over again.
     */
    fun withPhone(auto: Boolean = false) {
        // Only a manual start resets the count, so automatic renewals can't go on forever.
        if (!auto) renewed = 0
        // Bumping before the step launches makes current() false in every earlier link's closure.
        linkGeneration++
        val mine = linkGeneration

        // A link the generation has since overtaken writes nothing.
        fun current(): Boolean = linkGeneration == mine

        step {
            val pending = try {
                account.startLink()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A link that can't be started goes straight to PhoneFailed in linkMessage's
                // wording.
                _screen.value = WelcomeScreenState.PhoneFailed(linkMessage(e))
                return@step
            }

            if (!current()) return@step
            // The code is grouped in fours: "ABCD1234EFGH" shows as "ABCD 1234 EFGH".
            _screen.value = WelcomeScreenState.Phone(
                code = pending.code.chunked(4).joinToString(" "),
                qr = pending.qr,
                expiresAt = pending.expiresAt,
            )
            // Whether the phone's words have reached the screen; an expiry after
            // that is no longer the code's own.
            var showingWords = false
            try {
                // Each emission replaces the code with the phone's words, keeping the same QR and
                // expiry; the flow ending without an exception is taken as pairing done.
                pending.words.collect { words ->
                    if (current()) {
                        showingWords = true
                        // The words wait on the person's answer (wordsMatch) before the phone's
                        // approval is taken.
                        link = pending
                        _screen.value = WelcomeScreenState.PhoneCheck(words)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!current()) return@step
                // Renews only when the code itself expired before any words appeared and fewer
                // than MAX_RENEWALS renewals have run: after five automatic renewals, renewed is 5
                // and the next expiry shows the failure.
                if (e is ApiError.Expired && !showingWords && renewed < MAX_RENEWALS) {
                    renewed++
                    // Launched apart from this step, since the new step cancels this one.
                    scope.launch { withPhone(auto = true) }
                    return@step
                }
                // An expiry after the words appeared means the phone never completed the sign-in,
                // which gets its own message.
                _screen.value = WelcomeScreenState.PhoneFailed(
                    if (e is ApiError.Expired && showingWords) {
                        "Your phone didn't sign this device in. Get a new code to try again."
                    } else {
                        linkMessage(e)
                    },
                )
                return@step
            }
            // The library is brought only if no newer link or back has overtaken this one.
            if (current()) bringLibrary()
        }
    }

    /** What a pairing failure is told; expiry and a failed check get their own words. */
    private fun linkMessage(e: Throwable): String = when {
        // Checked before messageFor, so an expired pairing code gets pairing wording rather than
        // the emailed-code message.
        e is ApiError.Expired -> "This code has expired. Get a new one."
        e is LinkTampered ->
            "The check failed, so nothing was signed in. Start again with a new code."
        else -> messageFor(e)
    }

    /** Stops the current step; a signed-in account still gets its library. */
    fun back() {
        // The bump makes any running pairing write nothing, and the pending password is erased
        // along with the cancelled step.
        linkGeneration++
        job?.cancel()
        newPassword?.fill('\u0000')
        newPassword = null
        // If a sign-in already went through, the import starts in the background and Done shows
        // instead of sign-in.
        if (sync.signedIn.value) {
            sync.startImport()
            _screen.value = WelcomeScreenState.Done
        } else {
            _screen.value = WelcomeScreenState.SignIn()
        }
    }

    /**
     * Brings the library in while showing its progress, then lands on Done, or on
     * sign-in if the account was signed out meanwhile.
     */
    private suspend fun bringLibrary() {
        // Shows fresh, empty progress before the first update arrives.
        _screen.value = WelcomeScreenState.Bringing(ImportState())
        // Launched in scope, apart from the step's job; the finally below cancels it even when the
        // step is cancelled.
        val follow = scope.launch {
            sync.import.collect { progress ->
                _screen.value = WelcomeScreenState.Bringing(progress)
            }
        }
        try {
            try {
                // Waits for the import to finish; any failure other than cancellation hands it to
                // startImport to run again.
                sync.importNow()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // The sign-in stands even when this import fails; start it again.
                sync.startImport()
            }
        } finally {
            follow.cancel()
        }
        // Checked after the import because the account may have been signed out while it ran.
        _screen.value = if (sync.signedIn.value) {
            WelcomeScreenState.Done
        } else {
            WelcomeScreenState.SignIn(SIGNED_OUT)
        }
    }

    /**
     * Runs [use] with the password as a chars buffer, erased whatever happens —
     * the string that produced the chars cannot itself be erased, so the chars
     * must be.
     */
    private suspend fun <T> withChars(password: String, use: suspend (CharArray) -> T): T {
        // The finally zeroes the chars whether use returns or throws.
        val chars = password.toCharArray()
        try {
            return use(chars)
        } finally {
            chars.fill('\u0000')
        }
    }

    companion object {
        const val SERVER_UNREACHABLE =
            "Klang can't reach its server. Try again in a moment."

        const val WEAK_PASSWORD =
            "Choose a password of at least 10 characters that isn't a common one."

        const val SIGNED_OUT =
            "This PC was signed out of your Klang account. Sign in again."

        /** How often an expired pairing code renews itself before the failure is shown. */
        const val MAX_RENEWALS = 5

        /**
         * Trims on its own, so callers may pass raw input.
         */
        fun looksLikeEmail(email: String): Boolean {
            val value = email.trim()
            val at = value.indexOf('@')
            return at > 0 &&
                at == value.lastIndexOf('@') &&
                value.indexOf('.', at) > at + 1 &&
                !value.endsWith('.') &&
                ' ' !in value
        }

        /** The message for a failure, in the app's own words rather than the server's. */
        fun messageFor(e: Throwable): String = when (e) {
            is WeakPassword -> WEAK_PASSWORD
            is ApiError.RateLimited -> {
                // Rounds up to whole minutes: 61 seconds gives 2, and 0 gives 0, which
                // coerceAtLeast raises to 1.
                val minutes = (e.retryAfterSeconds + 59) / 60
                "Too many tries. Try again in ${minutes.coerceAtLeast(1)} min."
            }
            is ApiError.Expired -> "That code has expired. Send a new one."
            is ApiError.Conflict -> "There's already a Klang account with this email. Sign in instead."
            is ApiError.BadRequest -> "Check what you typed and try again."
            is ApiError.Network, is ApiError.Server -> SERVER_UNREACHABLE
            is ApiError.TooManyDevices ->
                "This account has too many devices. Sign one out in Settings › Klang account on another device."
            else -> "Something went wrong. Try again in a moment."
        }

        /**
         * What the person typed, against the word shown. Case and surrounding
         * space are ignored, and a prefix of four or more letters counts.
         */
        fun wordMatches(typed: String, word: String): Boolean {
            // Only the typed text is trimmed and lowercased: "  Apple" matches "apple", and "appl"
            // matches as a prefix, but "app" is too short to count.
            val value = typed.trim().lowercase()
            return value == word || (value.length >= 4 && word.startsWith(value))
        }
    }
}
