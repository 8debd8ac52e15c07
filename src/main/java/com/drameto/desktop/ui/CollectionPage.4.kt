/*
 * Draws the header of a collection page as a lazy list item: a cover square beside a column of
 * kind, title, author and subline, over a gradient that fades from a wash color into the panel
 * color. Title editing runs on the shared renaming flag. Clicking the title of an owned collection
 * sets the flag, and the rename field's submit callback calls vm.rename and then clears it. The
 * author name opens that artist's page through nav when an artist id is known.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.Cover

@Composable
fun LazyItemScope.CollectionItem(
    wash: Color,
    washEnd: Float,
    s: CollectionState,
    renaming: MutableState<Boolean>,
    vm: CollectionModel,
    nav: Nav,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(wash, K.panel), endY = washEnd)),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // The cover is drawn at the same 212dp size and 6dp corner shape as the box, so it
            // fills the box exactly.
            Box(
                modifier =
                    Modifier
                        .size(212.dp)
                        .shadow(24.dp, RoundedCornerShape(6.dp))
                        .clip(RoundedCornerShape(6.dp))
                        .background(K.raised2),
                contentAlignment = Alignment.Center,
            ) {
                // A cover takes priority. An owned collection without a cover gets a heart icon,
                // and any other collection without a cover shows only the raised2 background.
                if (s.cover != null) {
                    Cover(s.cover, 212.dp, RoundedCornerShape(6.dp))
                } else if (s.own) {
                    Icon(
                        Icons.Rounded.Favorite,
                        null,
                        Modifier.size(84.dp),
                        K.ink2,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    s.kind,
                    color = K.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (renaming.value) {
                    // The submit lambda is remembered on renaming and vm, so it is rebuilt only
                    // when either changes. Submitting renames first and then leaves edit mode.
                    RenameField(s.title, remember(renaming, vm) { { name: String? -> name?.let(vm::rename); renaming.value = false } })
                } else {
                    Text(
                        s.title,
                        modifier =
                            if (s.own) {
                                // Only owned collections have a clickable title, and a click
                                // switches this slot to the RenameField.
                                Modifier.clickable(onClick = remember(renaming) { { renaming.value = true } })
                            } else Modifier,
                        color = K.ink,
                        fontSize = titleSize(s.title),
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = titleSize(s.title),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The author and its dot separator appear only when by is set. The click is
                    // disabled when byId is null.
                    s.by?.let { by ->
                        Text(
                            by,
                            modifier =
                                Modifier
                                    .clickable(
                                        enabled = s.byId != null,
                                        onClick =
                                            remember(s, nav) {
                                                {
                                                    // The lambda is keyed on s, so it always reads the
                                                    // byId of the current state.
                                                    s.byId?.let { id ->
                                                        nav.open(Page.Artist(id))
                                                    }
                                                }
                                            },
                                    ),
                            color = K.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text("·", color = K.ink2, fontSize = 14.sp)
                    }
                    // For example, line "12 songs" with importedFrom "Mix" gives "12 songs · Mix,
                    // yours to edit". If both are null, an empty Text is still laid out.
                    val sub = listOfNotNull(s.line, s.importedFrom?.let { "$it, yours to edit" })
                    Text(
                        sub.joinToString(" · "),
                        color = K.ink2,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
