package com.drameto.desktop.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.account.AccountStore
import com.drameto.data.library.YouTubeImport
import com.drameto.desktop.ui.DialogTextField
import com.drameto.desktop.ui.DialogTone
import com.drameto.desktop.ui.Menus
import com.drameto.desktop.ui.PasswordEye
import com.drameto.desktop.ui.passwordLook
import com.drameto.desktop.ui.settings.ButtonRow
import com.drameto.desktop.ui.settings.ServiceMark
import com.drameto.desktop.ui.settings.SettingRow

/**
 * Flips the visibility flag for field i on each click, so shownText must have an entry at index i.
 */
@Composable
private fun passwordDialogEye(
    shownText: List<MutableState<Boolean>>,
    i: Int,
) {
    PasswordEye(shownText[i].value) {
        shownText[i].value = !shownText[i].value
    }
}

/**
 * values and shownText are indexed by the same position as fields, so both lists must be at least
 * as long as fields.
 */
@Composable
internal fun passwordDialogContent(
    line: String,
    fields: List<String>,
    values: List<MutableState<String>>,
    shownText: List<MutableState<Boolean>>,
    mismatch: Boolean,
    error: MutableState<String?>,
    shownAs: (@Composable (String) -> Unit)?,
    result: MutableState<String?>,
) {

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Once there is a result, it takes the place of the fields.
        val shown = passwordDialogResult(result)
        // Once a result exists, the fields are no longer drawn. The caller's shownAs renderer is
        // used if given; otherwise the result is wrapped in a SelectionContainer so it can be
        // selected and copied.
        if (shown != null) {
            if (shownAs != null) shownAs(shown) else SelectionContainer { passwordDialogShown(shown) }
        } else {
            Text(line)
            // The index i ties each label to its value and eye flag. Only the last field carries
            // the mismatch error. With fields "New" and "Confirm", only "Confirm" shows "Doesn't
            // match".
            fields.forEachIndexed { i, label ->
                DialogTextField(
                    value = values[i].value,
                    onValueChange = { passwordDialogValueChanged(values, i, it) },
                    label = { passwordDialogLabel(label) },
                    trailingIcon = { passwordDialogEye(shownText, i) },
                    supportingText = if (mismatch && i == fields.lastIndex) { { Text("Doesn't match") } } else null,
                    isError = mismatch && i == fields.lastIndex,
                    visualTransformation = passwordLook(shownText[i].value),
                    singleLine = true,
                )
            }
        }
        // The error sits outside the if/else, so it stays visible under both the fields and the
        // result.
        passwordDialogError(error)?.let {
            Text(it, color = Menus.danger, fontSize = 13.sp)
        }
    }
}

/**
 * The YouTube Music row is always drawn, while the import and sign-out buttons appear only when
 * signedIn is true.
 */
@Composable
internal fun AccountPages.YouTubeCard.youTubeConnectedCard(
    importing: State<YouTubeImport.Status>,
    note: MutableState<in String>,
) {

    SettingRow(
        "YouTube Music",
        line,
        danger = true,
        leading = { ServiceMark("youtube") },
        trailing = { Text("Import only") },
    )
    if (signedIn) {
        // The action label reads "Importing…" whenever the import status has a non-null current
        // value, and "Import now" otherwise. A click starts a sync of both likes and playlists and
        // sets the note.
        ButtonRow(
            "Bring likes and playlists into Library",
            subtitle = "One way: your YouTube Music likes and playlists come into Klang. Klang never sends your plays or likes back to YouTube.",
            action = if (connectedServicesImporting(importing).current == null) "Import now" else "Importing…",
            enabled = true,
            onClick = {
                YouTubeImport.sync(force = true)
                connectedServicesNote(note, "Bringing your YouTube Music likes and playlists in…")
            },
        )
        // Signing out goes through AccountStore rather than through this card.
        ButtonRow(
            "Sign out of YouTube Music",
            subtitle = null,
            onClick = { AccountStore.signOut() },
            action = "Sign out",
            enabled = true,
        )
    }
}

/**
 * The card's key selects which service mark is drawn.
 */
@Composable
internal fun AccountPages.ServiceCard.serviceCardMark() {
    ServiceMark(key)
}

// ── One service card ─────────────────────────────────────────────────────────

private fun connectedServicesProblem(
    note: MutableState<String>,
    problem: String,
) {
    // Problems are reported through the same note state that the import button writes to.
    connectedServicesNote(note, problem)
}
