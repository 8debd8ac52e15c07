/*
 * Choices for the table's third column; TableSort.apply defaults it to ALBUM.
 */
package com.drameto.desktop.ui

enum class ThirdColumn { ALBUM, ARTIST, NONE }
