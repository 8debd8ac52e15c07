/*
 * Percent-encodes a string as Android's Uri.encode does: letters, digits and -_.!~*'() stay,
 * every other character is written as the %XX escapes of its UTF-8 bytes.
 */
package android.net;

import java.nio.charset.StandardCharsets;

/** Android {@code Uri} subset. */
public final class Uri {
    private static final String KEEP = "-_.!~*'()";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Uri() { }

    public static String encode(String s) {
        if (s == null) return null;
        StringBuilder out = new StringBuilder(s.length());
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEEP.indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
        }
        return out.toString();
    }
}
