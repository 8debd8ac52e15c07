/*
 * Shows a newly issued set of recovery words as numbered chips and lets the user copy them to the
 * clipboard or save them as a text file in the Downloads folder. RecoveryWordsShown splits the
 * code into one word list, and the chips, the clipboard text and the file all use that list, so
 * the numbering matches everywhere. The only state is the status note, which is remembered across
 * recompositions and replaced by the result of the latest action.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.OutlinedButton
import java.io.File

// Shows a new set of recovery words once: copy them now or they are gone.
@Composable
fun RecoveryWordsShown(code: String) {
    val clipboard = LocalClipboardManager.current
    // Trimming first keeps outer whitespace from producing empty words: "  apple  pear\n" becomes
    // ["apple", "pear"]; a blank code still gives one empty word and a chip reading "1. ".
    val words = code.trim().split(Regex("\\s+"))
    // Null hides the status line; each button overwrites whatever the previous action left.
    var note by remember { mutableStateOf<String?>(null) }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Your new recovery words. Keep them somewhere safe: the old ones no longer work, " +
                "and Klang shows these once.",
        )
        // Lets the user select the word text by hand as well as through the buttons.
        SelectionContainer {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(K.bgSoft)
                    .padding(12.dp),
            ) {
                words.forEachIndexed { index, word ->
                    RecoveryWordChip(number = index + 1, word = word)
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The clipboard gets the bare words joined by single spaces, without the numbers that
            // the file has.
            OutlinedButton(onClick = {
                clipboard.setText(AnnotatedString(words.joinToString(" ")))
                note = "Copied. Paste them somewhere safe, not in a chat."
            }) { Text("Copy all") }
            // The write runs synchronously in the click handler, and any exception it throws
            // becomes the failure note instead of escaping the UI.
            OutlinedButton(onClick = {
                runCatching { downloadRecoveryWords(words) }
                    .onSuccess {
                        note = "Saved to your Downloads as klang-recovery-words.txt. " +
                            "Move it somewhere safe, then delete it."
                    }
                    .onFailure { note = "Could not write the file. Use Copy all instead." }
            }) { Text("Download .txt") }
        }
        note?.let { Text(it, color = K.ink2, fontSize = 13.sp) }
    }
}

/**
 * Writes the numbered words to the Downloads folder in the user's home directory.
 */
internal fun downloadRecoveryWords(words: List<String>) {
    val downloads = File(System.getProperty("user.home"), "Downloads")
    // The result is ignored; if the folder still cannot exist, writeText throws, and the caller
    // reports that.
    downloads.mkdirs()
    // Numbers start at 1, so ["apple", "pear"] becomes "1. apple" and "2. pear" on separate lines.
    val numbered = words.mapIndexed { index, word -> "${index + 1}. $word" }
    // A fixed file name means a later download overwrites an earlier file.
    File(downloads, "klang-recovery-words.txt").writeText(
        "Your new Klang recovery words, numbered across.\n" +
            "Keep this file somewhere safe, then delete it from Downloads.\n\n" +
            numbered.joinToString("\n"),
    )
}

/** One numbered word of the new set. */
@Composable
private fun RecoveryWordChip(number: Int, word: String) {
    Row {
        Text("$number. ", color = K.ink2, fontSize = 14.sp)
        Text(word, color = K.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun GroupLabel(text: String) {
    Text(
        text,
        color = K.ink,
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** A warning line in amber. */
@Composable
private fun WarnLine(text: String) {
    Text(text, color = K.amber, fontSize = 14.sp)
}
