/*
 * Builds the account dialogs: a sign-out confirmation, a server sign-in form, and forms for the
 * user's own Last.fm keys and Discord application id. Each form keeps its typed input in
 * remembered Compose state and writes it out only when confirm is pressed, while cancel and
 * dismiss just call the done callback. The server form runs Subsonic.signIn on a coroutine, uses a
 * busy flag to ignore repeat presses, and zeroes char copies of its fields afterwards. The Last.fm
 * form saves the keys first, then re-keys any existing session and revokes it if that fails.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.subsonic.Subsonic
import com.drameto.desktop.DiscordPresence
import com.drameto.desktop.LastFmDesktop
import com.drameto.desktop.ui.DialogTone
import com.drameto.desktop.ui.KlangDialog
import kotlinx.coroutines.launch

/**
 * Confirm calls onDismiss before onSignOut, so the dialog is closed before sign-out runs.
 */
@Composable
fun SignOutDialog(onDismiss: () -> Unit, onSignOut: () -> Unit) =
    KlangDialog(
        onDismiss = onDismiss,
        title = { Type.Display(i18n.t(Text.SIGN_OUT_TITLE)) },
        tone = DialogTone.Neutral,
        confirm = { KlangButton(i18n.t(Text.SIGNIN_SIGN_OUT), Icons.AutoMirrored.Outlined.Logout, onClick = { onDismiss(); onSignOut() }) },
        cancel = { KlangButton(i18n.t(Text.UI_CANCEL), onClick = onDismiss) },
    ) { Type.Label(i18n.t(Text.SIGN_OUT_BODY), color = KlangColors.Space.Ink2) }

/** Overwrite the typed secrets' chars on the way out, whatever [use] does. */
private inline fun <T> wiped(typed: Array<String>, use: (List<CharArray>) -> T): T {
    // One CharArray per typed string, in the order given, so the caller can destructure them by
    // position.
    val chars = typed.map { it.toCharArray() }
    // The finally block runs whether use returns or throws, so the arrays are zero-filled on both
    // paths.
    return try { use(chars) } finally { chars.forEach { it.fill('\u0000') } }
}

@Composable
private fun ServerDialog(onDone: () -> Unit) {
    // Scope follows this dialog's place in the composition, so the launched sign-in is cancelled
    // if the dialog leaves it.
    val scope = rememberCoroutineScope()
    // Read directly rather than collected; it seeds the fields and the connected-as label.
    val current = Subsonic.server.value
    // Fields start from the current server, or empty when there is none; the password always
    // starts empty.
    var address by remember { mutableStateOf(current?.url ?: "") }
    var user by remember { mutableStateOf(current?.user ?: "") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    KlangDialog(
        onDismiss = onDone,
        title = {
            Type.Display(i18n.t(Text.SERVER_DIALOG_TITLE))
            if (current != null) {
                Type.Label(i18n.t(Text.SERVER_CONNECTED_AS, "user" to current.user,
                        "host" to current.url.substringAfter("://").substringBefore("/")),
                    color = KlangColors.Accent.SpaceBright)
            }
        },
        confirm = {
            KlangButton(
                if (busy) i18n.t(Text.DROP_AUDIO_LABEL_SCANNING) else i18n.t(Text.SERVER_SAVE_CONNECT),
                onClick = {
                    if (busy) return@KlangButton
                    problem = null
                    busy = true
                    scope.launch {
                        // The typed secrets cross into the sign-in as chars and are wiped in place once consumed.
                        wiped(arrayOf(address, user, password)) { (a, u, pw) ->
                            Subsonic.signIn(a, u, pw).fold(
                                onSuccess = { onDone() },
                                onFailure = { problem = it.message ?: Strings[Text.SERVER_PROBE_FAILED] },
                            )
                        }
                        // Runs after either fold branch, which re-enables the button and lets the
                        // user retry after a failure.
                        busy = false
                    }
                },
            )
        },
        cancel = {
            KlangButton(i18n.t(Text.UI_CANCEL), onClick = onDone)
        },
    ) {
        Type.Label(i18n.t(Text.SERVER_DIALOG_BODY), size = 16.sp, color = KlangColors.Space.Ink2)
        Spacer(Modifier.height(10.dp))
        // The URL field is flagged whenever any sign-in problem is shown; the next submit clears
        // it.
        KlangTextField(address, { address = it }, Strings[Text.SERVER_FIELD_URL],
            error = problem != null)
        KlangTextField(user, { user = it }, Strings[Text.SERVER_FIELD_USER])
        KlangTextField(password, { password = it }, Strings[Text.SERVER_FIELD_PASSWORD], secret = true)
        problem?.let {
            Spacer(Modifier.height(6.dp))
            Type.Label(it, color = KlangColors.Status.Danger)
        }
    }
}

/**
 * The user's own Last.fm API key and shared secret.
 */
@Composable
private fun LastFmKeysDialog(onProblem: (String) -> Unit, onDone: () -> Unit) {
    // Saved tracks the stored state, but the remembered key and secret take their values only on
    // first composition.
    val saved by LastFmDesktop.state.collectAsState()
    var key by remember { mutableStateOf(saved.ownKey) }
    var secret by remember { mutableStateOf(saved.ownSecret) }
    KlangDialog(
        onDismiss = onDone,
        title = { Type.Display(i18n.t(Text.LASTFM_KEYS_DIALOG_TITLE)) },
        confirm = {
            KlangButton(i18n.t(Text.SERVER_SAVE_CONNECT), onClick = {
                val k = key.trim(); val s = secret.trim()
                LastFmDesktop.saveKeys(k, s)
                // Re-key a proven session under the new keys.
                val session = LastFmDesktop.state.value.session
                if (k.isNotEmpty() && s.isNotEmpty() && !session.isNullOrEmpty()) {
                    // Only reached when both trimmed keys are non-empty and a session already
                    // exists.
                    val ok = LastFm.rekey(k, s, session)
                    // A failed re-key drops the session and reports it through onProblem, and
                    // onDone still closes the dialog afterwards.
                    if (!ok) { LastFmDesktop.revoke(); onProblem("session reset, please sign in again") }
                }
                onDone()
            })
        },
        cancel = { KlangButton(i18n.t(Text.UI_CANCEL), onClick = onDone) },
    ) {
        Type.Label(Strings[Text.LASTFM_KEYS_DIALOG_BODY], size = 15.sp,
            color = KlangColors.Space.Ink2)
        Spacer(Modifier.height(10.dp))
        KlangTextField(key, { key = it }, "API key")
        KlangTextField(secret, { secret = it }, "Shared secret", secret = true)
    }
}

/**
 * The user's own Discord application id, a numeric id of 17 to 20 digits.
 */
@Composable
private fun DiscordAppDialog(onDone: () -> Unit) {
    val saved by DiscordPresence.ownAppId.collectAsState()
    // Keyed on saved, so the field resets to the stored id whenever that value changes.
    var appId by remember(saved) { mutableStateOf(saved) }
    // Surrounding spaces are ignored: " 12345678901234567 " passes with 17 digits, while 16 digits
    // or any letter fail, which disables confirm.
    val valid = appId.trim().matches(Regex("[0-9]{17,20}"))
    KlangDialog(
        onDismiss = onDone,
        title = { Type.Display("Discord") },
        confirm = {
            KlangButton(i18n.t(Text.SERVER_SAVE_CONNECT), onClick = {
                DiscordPresence.setOwnAppId(appId.trim()); onDone()
            }, enabled = valid)
        },
        cancel = { KlangButton(i18n.t(Text.UI_CANCEL), onClick = onDone) },
    ) {
        Type.Label(i18n.t(Text.DISCORD_DIALOG_BODY), size = 15.sp, color = KlangColors.Space.Ink2)
        Spacer(Modifier.height(10.dp))
        // The field is flagged whenever the id is invalid, including when it is empty.
        KlangTextField(appId, { appId = it }, i18n.t(Text.DISCORD_DIALOG_FIELD), error = !valid)
    }
}
