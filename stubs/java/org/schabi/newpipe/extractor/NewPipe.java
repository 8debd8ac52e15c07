/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor, served only by JitPack, which is not
 * reachable here): only the members desktop/Streams.kt calls, written from that caller. It resolves
 * a YouTube watch url by asking the InnerTube player endpoint (as the ANDROID_VR client, whose
 * answers carry plain stream urls) through the app's Downloader, on www.youtube.com or on the
 * server that the system property klang.innertube.host names (e.g. the catalogue stand-in).
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

/** Holds the downloader every extractor fetches through. */
public final class NewPipe {
    private static volatile Downloader downloader;

    private NewPipe() {
    }

    public static void init(final Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        if (downloader == null) {
            throw new IllegalStateException("NewPipe.init was not called");
        }
        return downloader;
    }
}
