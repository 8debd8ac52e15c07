/*
 * Turns a string into a QR image for Compose: ZXing encodes it into a bit matrix, each module is
 * painted into an RGB raster, and that raster is converted for display. The composable wrapper
 * reuses the result across recompositions.
 */
package com.drameto.desktop.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage

/** Render [text] as a QR [ImageBitmap] with no margin, dark modules on white.
 *  [rememberLinkQr] caches it per text so recompositions don't re-encode. */
fun linkQr(text: String, size: Int = 300): ImageBitmap {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 0))
    // Sized from the matrix rather than from size, because the writer can return a larger matrix
    // than requested when the code needs more modules.
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until m.height) for (x in 0 until m.width) img.setRGB(x, y, if (m[x, y]) 0x121212 else 0xFFFFFF)
    return img.toComposeImageBitmap()
}

@Composable
fun rememberLinkQr(text: String): ImageBitmap = remember(text) { linkQr(text) }
