/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor, served only by JitPack, which is not
 * reachable here): only the members desktop/Streams.kt calls, written from that caller. It resolves
 * a YouTube watch url by asking the InnerTube player endpoint (as the ANDROID_VR client, whose
 * answers carry plain stream urls) through the app's Downloader, on www.youtube.com or on the
 * server that the system property klang.innertube.host names (e.g. the catalogue stand-in).
 */
package org.schabi.newpipe.extractor;

/** Containers, by the mime type YouTube states for them. */
public enum MediaFormat {
    MPEG_4("video/mp4"),
    WEBM("video/webm"),
    M4A("audio/mp4"),
    WEBMA("audio/webm");

    private final String mimeType;

    MediaFormat(final String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The format whose mime type starts the given (codecs-qualified) mime type, or null. */
    public static MediaFormat fromMimeType(final String mime) {
        if (mime == null) {
            return null;
        }
        final String bare = mime.split(";")[0].trim();
        for (final MediaFormat f : values()) {
            if (f.mimeType.equals(bare)) {
                return f;
            }
        }
        return null;
    }
}
