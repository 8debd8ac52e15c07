/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor, served only by JitPack, which is not
 * reachable here): only the members desktop/Streams.kt calls, written from that caller. It resolves
 * a YouTube watch url by asking the InnerTube player endpoint (as the ANDROID_VR client, whose
 * answers carry plain stream urls) through the app's Downloader, on www.youtube.com or on the
 * server that the system property klang.innertube.host names (e.g. the catalogue stand-in).
 */
package org.schabi.newpipe.extractor.exceptions;

/** The service asked for a captcha (HTTP 429): the url that asked is kept. */
public class ReCaptchaException extends java.io.IOException {
    private final String url;

    public ReCaptchaException(final String message, final String url) {
        super(message);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
