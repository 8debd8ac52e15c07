/*
 * Draws the pieces of a song table's header and button bar: header cells that show a sort state,
 * and rounded pill buttons. HeaderCell lays out a label and SortArrow in one vertically centered
 * row, and both compare the given sort's column with the cell's own column, so a null sort leaves
 * every cell plain and not clickable.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.ArrowDropUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HeaderCell(
    label: String,
    sort: TableSort?,
    by: TableSort.By,
    modifier: Modifier,
) {
    // A null sort gives null here, which never equals the non-null column, so no cell is
    // highlighted.
    val sortedByThis = sort?.by == by
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            color = if (sortedByThis) K.coral else K.ink2,
            fontSize = 13.sp,
            // Only a sortable table makes its headers clickable.
            modifier = if (sort == null) Modifier else Modifier.clickable { sort.click(by) },
        )
        SortArrow(sort, by)
    }
}

@Composable
fun SortArrow(sort: TableSort?, by: TableSort.By) {
    // The arrow shows only beside the column the table is sorted by.
    if (sort?.by != by) return
    // Ascending order shows the up arrow and descending order shows the down arrow.
    val up = !sort.descending
    Icon(
        imageVector = if (up) Icons.Rounded.ArrowDropUp else Icons.Rounded.ArrowDropDown,
        contentDescription = if (up) "Sorted" else "Sorted the other way",
        modifier = Modifier.size(18.dp),
        tint = K.coral,
    )
}

@Composable
fun BarButton(label: String, onClick: () -> Unit) {
    // Clipping comes before background and clickable so the fill and ripple are rounded, and
    // padding comes last so the whole padded pill takes clicks.
    Text(
        label,
        color = K.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier =
            Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(K.divider)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
