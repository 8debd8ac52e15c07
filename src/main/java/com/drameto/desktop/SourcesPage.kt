/*
 * Draws text as a QR code. The text is encoded into a ZXing bit matrix once for each distinct
 * value, then a Canvas paints each set bit as a black square on a rounded white card.
 */
package com.drameto.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun QrCode(text: String, size: Dp) {
    val matrix = remember(text) {
        // Zero width and height yield one bit per module, and a zero margin leaves the quiet zone
        // to the white padding.
        val bits = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0)
        )
        bits
    }
    Canvas(
        Modifier.size(size).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(10.dp)
    ) {
        // Cell size comes from the draw area, not the Dp parameter of the same name.
        val cell = this.size.width / matrix.width
        // With a 200 px draw area and a 25-module code, each cell is 8 px wide.
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // The half-pixel overlap covers hairline gaps between neighbouring squares when the
            // cell width is fractional.
            if (matrix[x, y]) drawRect(
                Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f)
            )
        }
    }
}
