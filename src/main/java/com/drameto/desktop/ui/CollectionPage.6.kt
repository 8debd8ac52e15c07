/*
 * Builds the collection page's callbacks and the header of its delete dialog as functions that
 * return lambdas. The rename helpers share two states: renameTextHandler writes each edit into
 * text, and renameSubmitAction passes that text to onDone. renameFocusHandler keeps focused up to
 * date, so that a blur ends the rename with null only after the field has held focus.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover

// Header of the delete dialog: the cover, if there is one, next to the title and song count.
private fun deleteHeader(state: CollectionState): @Composable () -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no cover, the title column stands alone in the row.
        if (state.cover != null) {
            Cover(state.cover, 56.dp, RoundedCornerShape(8.dp))
        }
        Column {
            Text(
                "Delete \u201c${state.title}\u201d?",
                color = K.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The count picks singular only for exactly one: 1 gives "1 song", while 0 or 3 give
            // "0 songs" or "3 songs".
            Text(
                if (state.songs.size == 1) "1 song \u00b7 on every device"
                else "${state.songs.size} songs \u00b7 on every device",
                color = K.ink3,
                fontSize = 13.sp,
            )
        }
    }
}

// Remembers where the more button sits so its menu can open there.
private fun moreButtonPlacement(moreAt: WindowSpot): (LayoutCoordinates) -> Unit = {
    moreAt.coords = it
}

// Pressing done on the keyboard submits the typed name.
private fun renameSubmitAction(
    onDone: (String?) -> Unit,
    text: MutableState<String>,
): KeyboardActionScope.() -> Unit = {
    onDone(text.value)
}

// Losing focus after having had it ends the rename without a new name.
private fun renameFocusHandler(
    onDone: (String?) -> Unit,
    focused: MutableState<Boolean>,
): (FocusState) -> Unit = {
    if (focused.value && !it.isFocused) {
        // The earlier-focus check keeps an unfocused event that comes before any focus from ending
        // the rename.
        onDone(null)
    }
    focused.value = it.isFocused
}

/**
 * Each edit replaces the stored text.
 */
private fun renameTextHandler(text: MutableState<String>): (String) -> Unit = {
    text.value = it
}
