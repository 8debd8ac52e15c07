/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor, served only by JitPack, which is not
 * reachable here): only the members desktop/Streams.kt calls, written from that caller. It resolves
 * a YouTube watch url by asking the InnerTube player endpoint (as the ANDROID_VR client, whose
 * answers carry plain stream urls) through the app's Downloader, on www.youtube.com or on the
 * server that the system property klang.innertube.host names (e.g. the catalogue stand-in).
 */
package org.schabi.newpipe.extractor.stream;

/** How a stream is delivered: one plain file, or a DASH/HLS manifest. */
public enum DeliveryMethod {
    PROGRESSIVE_HTTP, DASH, HLS
}
