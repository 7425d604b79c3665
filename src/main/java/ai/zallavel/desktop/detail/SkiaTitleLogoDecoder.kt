package ai.zallavel.desktop.detail

import ai.zallavel.core.viewmodels.TitleLogo
import ai.zallavel.core.viewmodels.TitleLogoDecoder
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.IRect
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * [TitleLogoDecoder] backed by Skia (the Compose Desktop canvas): decode, downscale so the longer
 * side is at most 720px, scan the alpha channel to find the glyph bounds and crop to them, then
 * re-encode as PNG.
 */
internal object SkiaTitleLogoDecoder : TitleLogoDecoder {
    override fun make(bytes: ByteArray): TitleLogo? {
        // Bytes that fail to decode, including a thrown Skia error, yield null instead of
        // propagating.
        val image = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return null
        if (image.width <= 0 || image.height <= 0) return null

        // Only ever downscale: oversized logos shrink and already-small ones are left untouched.
        val maxSide = 720
        // e.g. 1440×360 gives scale 0.5 and 720×180; a 400×100 logo keeps scale 1.0.
        val scale = min(1.0, maxSide.toDouble() / maxOf(image.width, image.height))
        // The floor of 1 stops a very thin logo from rounding to zero, e.g. 3000×1 gives 720×0.24,
        // which becomes 720×1.
        val width = max(1, (image.width * scale).roundToInt())
        val height = max(1, (image.height * scale).roundToInt())

        val bitmap = Bitmap()
        if (!bitmap.allocPixels(ImageInfo.makeN32Premul(width, height))) return null
        Canvas(bitmap).use { it.drawImageRect(image, Rect.makeWH(width.toFloat(), height.toFloat())) }

        // Scan the alpha channel for the glyph bounds, ignoring near-invisible fringe pixels. Crop
        // in-bitmap from that rect: the subset is then exactly the visible logo, and the PNG
        // re-encode carries its tight transparency.
        val pixels = bitmap.readPixels() ?: return null
        val alphaFloor = 8
        // Bounds start inverted, so if no pixel passes the alpha floor, max stays below min and
        // the no-crop branch is taken.
        var minX = width
        var maxX = -1
        var minY = height
        var maxY = -1
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Assumes 4 bytes per pixel, alpha at byte 3, and tightly packed rows (stride =
                // width × 4). Only alpha above 8 counts as visible.
                if ((pixels[(y * width + x) * 4 + 3].toInt() and 0xFF) > alphaFloor) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }

        val source =
            if (maxX < minX || maxY < minY) {
                bitmap // fully transparent — best-effort, ship the original
            } else {
                val cropped = Bitmap()
                val subset = bitmap.extractSubset(
                    cropped,
                    IRect.makeLTRB(minX, minY, maxX + 1, maxY + 1),
                )
                if (subset) cropped else return null
            }

        val logo = Image.makeFromBitmap(source)
        val png = logo.encodeToData(EncodedImageFormat.PNG)?.bytes ?: return null
        // The aspect ratio comes from the cropped image, e.g. a 600×150 crop gives 4.0.
        return TitleLogo(pngBytes = png, aspectRatio = logo.width.toDouble() / logo.height)
    }

    // N32 pixel layout of the decoded buffer: byte offset of alpha, bytes per pixel, and the
    // 0–255 mask for reading an unsigned alpha byte.
    private const val ALPHA_OFFSET = 3
    private const val BYTES_PER_PIXEL = 4
    private const val BYTE_MASK = 0xFF
}
