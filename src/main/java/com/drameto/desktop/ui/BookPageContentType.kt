/*
 * Answers the content-type query for each chapter row by index, always with null.
 */
package com.drameto.desktop.ui

import com.drameto.data.audiobooks.Audiobooks

class BookPageContentType(private val items: List<Audiobooks.Chapter>) :
    (Int) -> Any? {
    // No content type is given, so every chapter row shares the default one.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
