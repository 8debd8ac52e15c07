/*
 * Reads only an image's pixel dimensions through Java ImageIO into the caller's Options;
 * decodeStream always returns null.
 */
package android.graphics;

import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Android {@code BitmapFactory} subset. Images are decoded to bounds only; no bitmap is ever
 * returned.
 */
public final class BitmapFactory {
    public static class Options {
        public boolean inJustDecodeBounds;
        public int outWidth = -1;
        public int outHeight = -1;
    }

    public static Object decodeStream(InputStream stream, Object outPadding, Options opts) {
        return bounds(stream, opts);
    }

    private static Object bounds(Object source, Options opts) {
        // Without Options there is nowhere to report the size, so nothing is read.
        if (opts == null) return null;
        // Reset first so an unreadable or unrecognized image leaves -1 in both fields instead of
        // sizes from an earlier call.
        opts.outWidth = -1;
        opts.outHeight = -1;
        try (ImageInputStream in = ImageIO.createImageInputStream(source)) {
            if (in == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            // Only the first matching reader is tried, and only image index 0 is measured.
            ImageReader r = readers.next();
            try {
                r.setInput(in);
                opts.outWidth = r.getWidth(0);
                opts.outHeight = r.getHeight(0);
            } finally {
                // Dispose runs even when reading the size throws, releasing the reader before the
                // stream closes.
                r.dispose();
            }
        } catch (Exception ignored) { }
        return null;
    }
}
