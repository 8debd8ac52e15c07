/*
 * Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor, served only by JitPack, which is not
 * reachable here): only the members desktop/Streams.kt calls, written from that caller. It resolves
 * a YouTube watch url by asking the InnerTube player endpoint (as the ANDROID_VR client, whose
 * answers carry plain stream urls) through the app's Downloader, on www.youtube.com or on the
 * server that the system property klang.innertube.host names (e.g. the catalogue stand-in).
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

/** The streams of one video: fetchPage first, then read the lists. */
public final class StreamExtractor {
    private static final Pattern VIDEO_ID = Pattern.compile("[?&]v=([A-Za-z0-9_-]{11})");
    private static final Pattern CODECS = Pattern.compile("codecs=\"([^\"]*)\"");

    private final String url;
    private final List<AudioStream> audio = new ArrayList<>();
    private final List<VideoStream> video = new ArrayList<>();
    private final List<VideoStream> videoOnly = new ArrayList<>();

    public StreamExtractor(final String url) {
        this.url = url;
    }

    private static String host() {
        final String set = System.getProperty("klang.innertube.host");
        if (set == null || set.trim().isEmpty()) {
            return "https://www.youtube.com";
        }
        final String base = set.trim().replaceAll("/+$", "");
        return base.contains("://") ? base : "http://" + base;
    }

    /** Asks the player endpoint for the video's formats and sorts them into the three lists. */
    public void fetchPage() throws IOException {
        final Matcher m = VIDEO_ID.matcher(url);
        if (!m.find()) {
            throw new IOException("Not a watch url: " + url);
        }
        final String videoId = m.group(1);
        final JSONObject client = new JSONObject()
                .put("clientName", "ANDROID_VR").put("clientVersion", "1.60.19")
                .put("androidSdkVersion", 32).put("hl", "en").put("gl", "US");
        final JSONObject body = new JSONObject()
                .put("context", new JSONObject().put("client", client))
                .put("videoId", videoId).put("contentCheckOk", true).put("racyCheckOk", true);
        final Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/json"));
        headers.put("User-Agent", Collections.singletonList(
                "com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip"));
        headers.put("X-YouTube-Client-Name", Collections.singletonList("28"));
        headers.put("X-YouTube-Client-Version", Collections.singletonList("1.60.19"));
        final Response response = NewPipe.getDownloader().execute(new Request("POST",
                host() + "/youtubei/v1/player?prettyPrint=false", headers,
                body.toString().getBytes(StandardCharsets.UTF_8)));
        if (response.responseCode() / 100 != 2) {
            throw new IOException("Player answered HTTP " + response.responseCode());
        }
        final JSONObject player = new JSONObject(response.responseBody());
        final JSONObject status = player.optJSONObject("playabilityStatus");
        if (status != null && !"OK".equals(status.optString("status"))) {
            throw new IOException("Not playable: " + status.optString("reason", status.optString("status")));
        }
        final JSONObject data = player.optJSONObject("streamingData");
        if (data == null) {
            throw new IOException("No streaming data for " + videoId);
        }
        read(data.optJSONArray("formats"), false);
        read(data.optJSONArray("adaptiveFormats"), true);
    }

    private void read(final JSONArray formats, final boolean adaptive) {
        if (formats == null) {
            return;
        }
        for (int i = 0; i < formats.length(); i++) {
            final JSONObject f = formats.getJSONObject(i);
            final String streamUrl = f.optString("url", null);
            final String mime = f.optString("mimeType", "");
            // NewPipe Extractor deciphers such formats. Here they are dropped, so a video whose
            // formats all lack a plain url still fetches without error, with empty lists.
            if (streamUrl == null) {
                continue; // ciphered formats are beyond this stand-in
            }
            final MediaFormat format = MediaFormat.fromMimeType(mime);
            final Matcher c = CODECS.matcher(mime);
            final String codec = c.find() ? c.group(1) : null;
            if (mime.startsWith("audio/")) {
                final int bps = f.optInt("averageBitrate", f.optInt("bitrate", 0));
                audio.add(new AudioStream(streamUrl, format, Math.round(bps / 1000f), DeliveryMethod.PROGRESSIVE_HTTP));
            } else if (mime.startsWith("video/")) {
                final VideoStream v = new VideoStream(streamUrl, format, f.optInt("height", 0), codec,
                        DeliveryMethod.PROGRESSIVE_HTTP);
                (adaptive ? videoOnly : video).add(v);
            }
        }
    }

    /**
     * NewPipe Extractor throws when these getters are called before the page is fetched. This stub
     * returns the lists as they stand, which are empty before fetchPage.
     */
    public List<AudioStream> getAudioStreams() {
        return audio;
    }

    public List<VideoStream> getVideoStreams() {
        return video;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnly;
    }
}
