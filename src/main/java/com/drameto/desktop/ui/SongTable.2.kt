/*
 * Draws the find control above the song list, driven entirely by the `finding` and `filter` fields
 * of a shared `TableSort`. The click handlers and the key handler write those fields, and the
 * branch shown is chosen from `finding` each time this composes.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Find row above the song list: a search glyph until finding starts, then a focused
 * filter field that Escape or the close glyph clears and dismisses.
 */
@Composable fun FindRow(sort: TableSort) {
    // `Arrangement.End` keeps the glyph and the field at the right edge of the full-width row.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        if (!sort.finding) {
            Glyph(Icons.Rounded.Search, "Find in this list (Ctrl+F)", size = 18.dp, onClick = { sort.finding = true })
        } else {
            // The requester is remembered only while this branch is in composition, so each time
            // finding turns on, a fresh one is created.
            val req = remember { FocusRequester() }
            // The `Unit` key makes this run once per entry into the branch, not on every
            // keystroke. `runCatching` swallows any exception `requestFocus` throws, such as when
            // the requester is not yet attached.
            LaunchedEffect(Unit) { runCatching { req.requestFocus() } }
            Row(
                Modifier.width(260.dp).height(32.dp).clip(RoundedCornerShape(4.dp)).background(K.raised).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Search, null, modifier = Modifier.size(16.dp), tint = K.ink3)
                Spacer(Modifier.width(6.dp))
                // The weighted `Box` takes the width left after the icon, the spacer and the close
                // glyph, and stacks the placeholder under the text field.
                Box(modifier = Modifier.weight(1f)) {
                    if (sort.filter.isEmpty()) Text("Find in this list", color = K.ink3, fontSize = 13.sp)
                    // Every edit writes straight into `sort.filter`, so the field always shows the
                    // shared filter value.
                    BasicTextField(
                        value = sort.filter,
                        onValueChange = { sort.filter = it },
                        modifier = Modifier.fillMaxWidth()
                            .focusRequester(req)
                            .onPreviewKeyEvent { k ->
                                if (k.type == KeyEventType.KeyDown && k.key == Key.Escape) {
                                    // The filter is emptied as well as hidden, so the list is not
                                    // left filtered by text the user can no longer see. Returning
                                    // `true` consumes Escape on key-down; every other key returns
                                    // `false` and reaches the field.
                                    sort.filter = ""; sort.finding = false; true
                                } else false
                            },
                        singleLine = true,
                        textStyle = TextStyle(color = K.ink, fontSize = 13.sp),
                        cursorBrush = SolidColor(K.ink),
                    )
                }
                // This does the same two assignments as Escape; keep the two in step if either
                // changes.
                Glyph(Icons.Rounded.Close, "Close", size = 14.dp, box = 22.dp, onClick = { sort.filter = ""; sort.finding = false })
            }
        }
    }
}
