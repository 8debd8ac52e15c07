/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor, served only by JitPack, which is not
 * reachable here): only the members desktop/Streams.kt calls, written from that caller. It resolves
 * a YouTube watch url by asking the InnerTube player endpoint (as the ANDROID_VR client, whose
 * answers carry plain stream urls) through the app's Downloader, on www.youtube.com or on the
 * server that the system property klang.innertube.host names (e.g. the catalogue stand-in).
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** One picture stream (with or without sound): url, container, height, codec. */
public final class VideoStream {
    private final String content;
    private final MediaFormat format;
    private final int height;
    private final String codec;
    private final DeliveryMethod deliveryMethod;

    public VideoStream(final String content, final MediaFormat format, final int height, final String codec,
            final DeliveryMethod deliveryMethod) {
        this.content = content;
        this.format = format;
        this.height = height;
        this.codec = codec;
        this.deliveryMethod = deliveryMethod;
    }

    public String getContent() {
        return content;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public int getHeight() {
        return height;
    }

    public String getCodec() {
        return codec;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }
}
