/*
 * Composes a fixed-size lyric card off-screen and returns it either as a Compose bitmap for
 * preview or as PNG bytes for export. Both public renderers go through one private drawing
 * routine. That routine builds a throwaway ImageComposeScene, renders one frame and closes it, so
 * every call redraws from scratch and no state is shared between calls. PNG bytes are the hand-off
 * format: copy decodes them into an AWT image for the clipboard, and saveAs writes them to a file
 * chosen in a Swing dialog. Callers therefore produce bytes with png first and then pass them to
 * copy or saveAs.
 */
package com.drameto.desktop.lyrics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.model.Song
import com.drameto.desktop.rememberLogo
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import org.jetbrains.skia.EncodedImageFormat

/**
 * Renders a shareable **lyric card** — the song's cover, title, artist and up to
 * four lyric lines over a gradient of the cover colour, with the "Klang" mark.
 * Drawn off-screen with Compose, then saved as a PNG or copied to the clipboard.
 */
object LyricCard {

    /**
     * The card's size in pixels, a 4:5 portrait. Because the scene uses density 1, these are also
     * the dp bounds that the layout fills.
     */
    const val WIDTH = 1080
    const val HEIGHT = 1350

    /** @param cover optional cover bitmap shown beside the title; left out when null. */
    fun render(song: Song, lines: List<String>, coverColour: Color, cover: ImageBitmap? = null): ImageBitmap =
        image(song, lines, coverColour, cover).toComposeImageBitmap()

    /**
     * The !! throws if Skia returns no data for the PNG encode.
     */
    fun png(song: Song, lines: List<String>, coverColour: Color, cover: ImageBitmap? = null): ByteArray =
        image(song, lines, coverColour, cover).encodeToData(EncodedImageFormat.PNG)!!.bytes

    /** Draws the card off-screen into a Skia image. */
    private fun image(song: Song, lines: List<String>, colour: Color, cover: ImageBitmap?): org.jetbrains.skia.Image {
        // Lines beyond the fourth are dropped without notice. An empty list leaves the middle
        // column with no content.
        val shown = lines.take(4)
        // Density(1f) so dp maps one-to-one to pixels of the card image.
        val scene = ImageComposeScene(WIDTH, HEIGHT, Density(1f)) {
            // The darker end of the gradient lies 45% of the way from the cover colour toward
            // black, so the card always fades downward from the cover colour.
            val deep = lerp(colour, Color.Black, 0.45f)
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(colour, deep)))
                    .padding(84.dp),
            ) {
                // SpaceBetween pins the song identity to the top and the brand stamp to the
                // bottom, with the lyrics centred in the leftover space. With 84dp padding on each
                // side, the content area is 912 by 1182 pixels.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
                    // Song identity with the album cover.
                    Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                        // With no cover, the title column starts at the left edge, and the 28dp
                        // gap is not applied because there is no other child.
                        if (cover != null) {
                            Image(
                                bitmap = cover,
                                contentDescription = null,
                                modifier = Modifier.size(128.dp).clip(RoundedCornerShape(14.dp)),
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The title may wrap to two lines before it is ellipsised, while the
                            // artist gets only one.
                            Text(
                                song.title, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold,
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                song.artist, color = Color.White.copy(alpha = 0.8f), fontSize = 32.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The lyric lines.
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Font size depends on the number of lines. One or two lines use 76sp text
                        // on an 88sp line height, while three or four use 62sp on 72sp so the
                        // block stays smaller. The lines have no maxLines, so long lines wrap.
                        shown.forEach { line ->
                            Text(
                                line,
                                color = Color.White,
                                fontSize = if (shown.size <= 2) 76.sp else 62.sp,
                                fontWeight = FontWeight.ExtraBold,
                                lineHeight = if (shown.size <= 2) 88.sp else 72.sp,
                            )
                        }
                    }
                    // Brand stamp.
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The tint repaints the logo in solid white whatever its own colours, so
                        // it matches the text.
                        Image(
                            painter = rememberLogo("logo/mark.svg"),
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            colorFilter = ColorFilter.tint(Color.White),
                        )
                        Text("Klang", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        // The finally block closes the scene even if rendering throws, so each call releases its
        // scene.
        return try { scene.render() } finally { scene.close() }
    }

    /** Puts the card on the system clipboard as an image. */
    fun copy(png: ByteArray) {
        // The bytes are decoded back into a BufferedImage because DataFlavor.imageFlavor hands out
        // a java.awt.Image.
        val img = ImageIO.read(ByteArrayInputStream(png))
        // This minimal Transferable offers only the image flavour. It keeps the decoded image in
        // its closure so the clipboard can fetch it later.
        val picture = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
            override fun isDataFlavorSupported(f: DataFlavor) = f == DataFlavor.imageFlavor
            override fun getTransferData(f: DataFlavor): Any = img
        }
        // With a null owner, nothing is notified when another program replaces the clipboard
        // contents.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(picture, null)
    }

    /** Opens "Save as…" and writes the card to the chosen .png. */
    fun saveAs(png: ByteArray, name: String): Boolean {
        val chooser = JFileChooser().apply {
            dialogTitle = "Save lyric card"
            // The suggested file sits in the home directory. Its name has path separators and
            // reserved file-name characters stripped, is cut to 80 characters, and gets ".png"
            // appended, so "AC/DC: Live" becomes "ACDC Live.png".
            selectedFile = File(
                System.getProperty("user.home"),
                name.replace(Regex("[\\\\/:*?\"<>|]"), "").take(80) + ".png",
            )
        }
        // Cancelling the dialog or hitting a dialog error returns false without writing anything.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return false
        val chosen = chooser.selectedFile
        // The extension check ignores case, so "card.PNG" is kept as chosen. "card" becomes
        // "card.png" and "card.jpg" becomes "card.jpg.png".
        val f = if (chosen.extension.equals("png", true)) chosen else File(chosen.path + ".png")
        // Any existing file is overwritten without a prompt, and write errors propagate to the
        // caller as IOException.
        f.writeBytes(png)
        return true
    }
}
