/*
 * Exposes sealed files to okio callers. Sources decrypt through SealedReader and
 * SealedInputStream, and sinks write through SealedOutputStream. Every operation not overridden
 * here, such as listing, metadata and deletion, goes unchanged to the system file system.
 */
package com.drameto.data.storage

import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Sink
import okio.Source
import okio.sink
import okio.source
import java.io.FileNotFoundException
import java.io.IOException

/**
 * The sealed form as a [FileSystem]. Only the sequential streams are implemented
 * (source, sink and append); file handles are unsupported.
 */
object SealedFileSystem : ForwardingFileSystem(FileSystem.SYSTEM) {

    override fun source(file: Path): Source =
        SealedInputStream(SealedReader(file.toFile())).source()

    override fun sink(file: Path, mustCreate: Boolean): Sink {
        val f = file.toFile()
        if (mustCreate && f.exists()) throw IOException("$file already exists")
        return SealedOutputStream(f).sink()
    }

    /**
     * With mustExist false a missing file is allowed, and then the isFile test fails, so the
     * stream is opened without appending.
     */
    override fun appendingSink(file: Path, mustExist: Boolean): Sink {
        val f = file.toFile()
        if (mustExist && !f.exists()) throw FileNotFoundException("$file doesn't exist")
        // Appends only when the file is already sealed.
        return SealedOutputStream(f, f.isFile && SealedFile.isSealed(f)).sink()
    }

    /**
     * Both handle methods throw, so a caller that asks for a FileHandle instead of a Source or
     * Sink fails with UnsupportedOperationException.
     */
    override fun openReadOnly(file: Path): Nothing =
        throw UnsupportedOperationException("sealed files are read through source()")

    override fun openReadWrite(file: Path, mustCreate: Boolean, mustExist: Boolean): Nothing =
        throw UnsupportedOperationException("sealed files are written through sink()")
}
