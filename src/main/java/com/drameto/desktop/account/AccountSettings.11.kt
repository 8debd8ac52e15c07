/*
 * Lays out recovery words as a numbered grid and builds the action that saves them. The save
 * action writes the message that saveWords returns into a caller-owned MutableState, so any
 * composable reading that state recomposes to show it.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.ui.K

@Composable
private fun recoveryWordsRows(words: List<String>) {
    // Words grouped three per row, each as a small "<number> word" cell. Pure layout chrome; no state.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(K.field).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Indexing comes before chunking, so numbers run on across rows: of twelve words, the
        // second row starts at index 3 and shows "4". An empty list draws only the padded panel.
        words.withIndex().chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                // A short final row splits the full width among fewer weighted cells, so thirteen
                // words leave one wide last cell.
                row.forEach { (i, w) ->
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The fixed number width keeps the words aligned whether the number has
                        // one or two digits.
                        Text("${i + 1}", color = K.faint, fontSize = 12.sp, modifier = Modifier.width(18.dp))
                        Text(w, color = K.ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}

/**
 * Nothing is saved when this is built: saveWords runs again each time the returned lambda is
 * invoked, with the captured list.
 */
private fun saveWordsAction(words: List<String>, noteDelegate: MutableState<String>): () -> Unit = lambda@{
    // Saves the words and shows the returned message as the note
    noteDelegate.value = saveWords(words)
}
