/*
 * Adds File extensions that read and write a file's whole text, as UTF-8, in the sealed form
 * through SealedFile.
 */
@file:JvmName("SealedFileKt")

package com.drameto.data.storage

import java.io.File
import java.io.FileNotFoundException

/** Reads a sealed file's text; throws [FileNotFoundException] if it isn't a file. */
fun File.readSealedText(): String =
    if (isFile) SealedFile.readText(this) else throw FileNotFoundException(path)

fun File.writeSealedText(text: String) = SealedFile.writeText(this, text)
