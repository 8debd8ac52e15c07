/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor, served only by JitPack, which is not
 * reachable here): only the members desktop/Streams.kt calls, written from that caller. It resolves
 * a YouTube watch url by asking the InnerTube player endpoint (as the ANDROID_VR client, whose
 * answers carry plain stream urls) through the app's Downloader, on www.youtube.com or on the
 * server that the system property klang.innertube.host names (e.g. the catalogue stand-in).
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/** The answer to a Request, body read as text. */
public final class Response {
    private final int responseCode;
    private final String responseMessage;
    private final Map<String, List<String>> responseHeaders;
    private final String responseBody;
    private final String latestUrl;

    public Response(final int responseCode, final String responseMessage,
            final Map<String, List<String>> responseHeaders, final String responseBody, final String latestUrl) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.latestUrl = latestUrl;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseMessage() {
        return responseMessage;
    }

    public Map<String, List<String>> responseHeaders() {
        return responseHeaders;
    }

    public String responseBody() {
        return responseBody;
    }

    public String latestUrl() {
        return latestUrl;
    }
}
