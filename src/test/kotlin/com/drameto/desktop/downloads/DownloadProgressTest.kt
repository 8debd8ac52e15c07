package com.drameto.desktop.downloads

import com.drameto.data.download.DownloadState
import com.drameto.data.innertube.StandIn
import com.drameto.data.model.Song
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.DesktopPrefs
import java.io.FilterInputStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A download reports how far it has come while the file arrives, not only when it ends. */
class DownloadProgressTest {
    @Test
    fun `the bar moves while a catalogue song downloads, and the song ends done`() {
        StandIn.start()
        val dir = Files.createTempDirectory("klang-downloads").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(dir, VaultCipher.None)
        val was = DesktopPrefs.downloadLocation.value
        DesktopPrefs.setDownloadLocation(dir)
        val seen = mutableListOf<Float>()
        try {
            DesktopDownloads.init(dir.resolve("state"))
            // The real fetch, read 4 KB at a time; each read notes the progress shown so far.
            DesktopDownloads.fetcher = { song, quality ->
                val got = DesktopDownloads.realFetcher(song, quality)
                val slow = object : FilterInputStream(got.bytes) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        DesktopDownloads.entryNow(song.videoId)?.let { seen += it.progress }
                        return super.read(b, off, minOf(len, 4096))
                    }
                }
                DesktopDownloads.Fetched(slow, got.ext, got.codec, got.kbps, got.bits, got.rateHz, got.length)
            }
            DesktopDownloads.enqueue(Song("stubSong001", "Glass Harbour", "Aria Vale", null, "0:04"))
            val running = setOf(DownloadState.QUEUED, DownloadState.DOWNLOADING)
            repeat(300) { if (DesktopDownloads.entryNow("stubSong001")?.state in running) Thread.sleep(100) }
            assertEquals(DownloadState.DONE, DesktopDownloads.entryNow("stubSong001")?.state)
            assertTrue(seen.any { it > 0f && it < 1f }, "progress seen: $seen")
            assertEquals(seen.sorted(), seen)
        } finally {
            DesktopDownloads.fetcher = DesktopDownloads.realFetcher
            DesktopDownloads.remove("stubSong001")
            DesktopPrefs.setDownloadLocation(was)
            StorageKey.forgetForTests()
            dir.deleteRecursively()
        }
    }
}
