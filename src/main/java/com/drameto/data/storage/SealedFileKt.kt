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

/** The same read, in the plain-call form most stores use: `readSealedText(file)`. */
@JvmName("readSealedTextOf")
fun readSealedText(file: File): String = file.readSealedText()

/** The same write, in the plain-call form most stores use: `writeSealedText(file, text)`. */
@JvmName("writeSealedTextTo")
fun writeSealedText(file: File, text: String) = file.writeSealedText(text)
