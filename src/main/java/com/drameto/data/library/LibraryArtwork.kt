/*
 * Keeps a size-capped disk cache of artwork images, each stored under the URL form that
 * artworkAt(url, 1200) returns. keep normalizes the URLs it is given, drops any already on disk
 * and queues the rest. One worker, started by init, downloads them one at a time. local returns a
 * file URI only once a complete file exists. init must run first, because target returns null
 * while dir is unset.
 */
package com.drameto.data.library

import android.content.Context
import android.graphics.BitmapFactory
import com.drameto.data.Http
import com.drameto.data.model.artworkAt
import com.drameto.data.storage.SealedFile
import com.drameto.data.storage.SealedOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.Request

object LibraryArtwork {
    /**
     * Holds URLs that are queued or downloading, so keep never enqueues a duplicate.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val queue = Channel<String>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var dir: File? = null

    fun init(context: Context) {
        dir = File(context.filesDir, "library-artwork").apply { mkdirs() }
        scope.launch {
            for (url in queue) {
                try {
                    // runCatching stops one failed download from ending the loop, and finally
                    // clears pending even then.
                    runCatching { fetch(url) }
                } finally {
                    pending.remove(url)
                }
            }
        }
    }

    fun keep(urls: List<String?>) {
        scope.launch {
            val affected = urls
                .filterNotNull()
                .mapNotNull { artworkAt(it, 1200) }
                .distinct()
                .filter { it.startsWith("https://") && local(it) == null }
            affected.forEach {
                if (pending.add(it)) queue.trySend(it)
            }
        }
    }

    fun local(url: String): String? {
        val file = target(url) ?: return null
        // An empty file is treated as absent.
        return file.takeIf { it.isFile && it.length() > 0 }?.toURI()?.toString()
    }

    private fun target(url: String): File? {
        val original = artworkAt(url, 1200) ?: return null
        // The name comes from the normalized URL, so the different input URLs that artworkAt maps
        // to it share one file.
        val name = CacheNames.of(original)
        return dir?.let { File(it, name) }
    }

    private fun fetch(url: String) {
        val file = target(url) ?: return
        if (file.exists()) return
        // Bytes go to a .tmp file that is renamed only after it decodes as an image, so local
        // never exposes a partial file.
        val temporary = File(file.path + ".tmp")
        try {
            Http.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return
                response.body.byteStream().use { input ->
                    SealedOutputStream(temporary).use { output ->
                        var bytes = 0L
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            bytes += count
                            // A 9 MiB body throws once the running count passes 8 MiB, and finally
                            // deletes the partial temp file.
                            if (bytes > MAX_IMAGE_BYTES) throw IOException("Artwork is too large")
                            output.write(buffer, 0, count)
                        }
                    }
                }
            }
            // Only the header is decoded; non-positive dimensions mean the bytes are not a usable
            // image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            SealedFile.openStream(temporary).use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return
            if (!temporary.renameTo(file)) return
            // Delete the oldest files until the cache fits its size limit
            dir?.listFiles()
                ?.filterNot { it.name.endsWith(".tmp") }
                ?.sortedBy { it.lastModified() }
                ?.let {
                    // With 16 MiB cached, the oldest files go until 15 MiB or less remain; the
                    // file just renamed is the newest, so it goes last.
                    var bytes = it.sumOf { file -> file.length() }
                    for (old in it) {
                        if (bytes <= MAX_BYTES) break
                        val size = old.length()
                        if (old.delete()) bytes -= size
                    }
                }
        } finally {
            temporary.delete()
        }
    }

    private const val MAX_IMAGE_BYTES = 8L * 1024 * 1024
    private const val MAX_BYTES = 15L * 1024 * 1024
}
