/*
 * Moves a temp file over a target, preferring an atomic move so the target is swapped in one step
 * where the filesystem supports it.
 */
package com.drameto.data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Replaces [target] with [tmp] atomically where the filesystem allows it, and falls back to a plain replacing
 * move where [Files.move] throws [AtomicMoveNotSupportedException].
 */
fun replaceFile(tmp: File, target: File) {
    try {
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (unsupported: AtomicMoveNotSupportedException) {
        // This plain move is not guaranteed to be atomic, but it still overwrites an existing
        // target.
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
