/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor, served only by JitPack, which is not
 * reachable here): only the members desktop/Streams.kt calls, written from that caller. It resolves
 * a YouTube watch url by asking the InnerTube player endpoint (as the ANDROID_VR client, whose
 * answers carry plain stream urls) through the app's Downloader, on www.youtube.com or on the
 * server that the system property klang.innertube.host names (e.g. the catalogue stand-in).
 */
package org.schabi.newpipe.extractor;

/** The streaming services; only YouTube is here. */
public final class ServiceList {
    public static final YoutubeService YouTube = new YoutubeService();

    private ServiceList() {
    }
}
