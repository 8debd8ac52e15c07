/*
 * Brings up every data store once at app start in a fixed order, and flushes the stores that hold
 * pending writes on request. init is synchronized and sets the started flag before any store
 * loads, so a repeated or concurrent call returns at once. flush is not synchronized and reads
 * that volatile flag without locking, so before init it does nothing.
 */
package com.drameto.desktop.account

import android.content.Context

import com.drameto.data.LoudnessStore
import com.drameto.data.account.AccountStore
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.download.DownloadedLists
import com.drameto.data.history.History
import com.drameto.data.history.ListenedCollections
import com.drameto.data.history.MixSnapshots
import com.drameto.data.lastfm.LastFm
import com.drameto.data.library.LibraryArtwork
import com.drameto.data.library.LibraryCache
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.ResumePoints
import com.drameto.data.library.YouTubeImport
import com.drameto.data.listenbrainz.ListenBrainz
import com.drameto.data.metadata.ArtistGenres
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.radio.Radio
import com.drameto.data.reco.HomeEngagement
import com.drameto.data.reco.TasteModel
import com.drameto.data.releases.NewReleases
import com.drameto.data.settings.AppSettings
import com.drameto.data.spotify.SpotifySync
import com.drameto.data.subsonic.Subsonic
import com.drameto.desktop.downloads.DesktopDownloads
import com.drameto.desktop.together.DesktopTogether
import com.drameto.playback.QueueStore

/**
 * Initialises the shared data stores once, with the given context.
 */

object DesktopCore {

    /**
     * Volatile, so flush, running without the lock, sees the flag that init set on another thread.
     */
    @Volatile
    private var started = false

    /**
     * The context [init] was given; null before it has run.
     */
    @Volatile
    var context: Context? = null
        private set

    @Synchronized
    fun init(context: Context) {
        // A second call returns here whatever context it passes, and the first context is kept.
        if (started) return
        started = true
        // The context is set before the stores load, so it is already non-null while they
        // initialise.
        this.context = context

        AppSettings.init(context)
        History.init(context)
        ListenedCollections.init(context)
        LastFm.init(context)
        Subsonic.init(context)
        ListenBrainz.init(context)
        TasteModel.init(context)
        Audiobooks.init(context)
        Radio.init(context)
        NewReleases.init(context)
        MixSnapshots.init(context)
        ArtistGenres.init(context)
        SpotifySync.init(context)
        HomeEngagement.init(context)
        Podcasts.init(context)
        // After Podcasts has loaded, so the episode check sees its data.
        History.reclassifyPodcasts(Podcasts::isEpisode)
        ResumePoints.init(context)
        QueueStore.init(context)
        LibraryArtwork.init(context)
        LibraryStore.init(context)
        AccountStore.init(context)
        LibraryCache.init(context)
        YouTubeImport.init(context)
        LoudnessStore.init(context)
        // Downloads take the files directory rather than the context itself.
        DesktopDownloads.init(context.filesDir)
        DownloadedLists.init(context)
        DesktopTogether.init(context)
    }

    /**
     * Flushes the stores that hold pending writes; does nothing before [init].
     */
    fun flush() {
        if (!started) return
        // Only these four stores are flushed, and the other stores initialised in init are left
        // alone.
        LibraryStore.flush()
        History.flush()
        ListenedCollections.flush()
        DesktopDownloads.flush()
    }
}
