/*
 * Holds the mark's outline as path data and parses it into a Compose Path; each markPath call
 * builds a new Path, which callers scale from the square to their own size.
 */
package com.drameto.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

// The K mark as SVG path data, in a MARK_VIEWPORT-sized square.
val MARK_PATH_DATA =
    "M36.75,31L36.75,77A4.5,4.5 0 0 0 45.75,77L45.75,31A4.5,4.5 0 0 0 36.75,31" +
        "ZM53.79,41.74A16.5,16.5 0 0 1 53.79,66.26A3.5,3.5 0 0 1 49.11,61.06A9" +
        ".5,9.5 0 0 0 49.11,46.94A3.5,3.5 0 0 1 53.79,41.74ZM60.69,31.85A28.5,2" +
        "8.5 0 0 1 60.69,76.15A3.5,3.5 0 0 1 56.28,70.71A21.5,21.5 0 0 0 56.28," +
        "37.29A3.5,3.5 0 0 1 60.69,31.85Z"

/**
 * Every coordinate in the path data and in MarkParts lies within 0 to 108.
 */
const val MARK_VIEWPORT = 108f

// Parses the mark's path data into a Compose Path.
fun markPath(): Path =
    PathParser()
        .parsePathString(MARK_PATH_DATA)
        .toPath()
