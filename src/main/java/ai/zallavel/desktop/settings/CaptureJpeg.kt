package ai.zallavel.desktop.settings

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** JPEG bytes for a captured window image. */
internal fun captureJpeg(image: BufferedImage): ByteArray? =
    jpeg(image)

/** [image] as JPEG, drawn onto an opaque RGB copy first (JPEG has no alpha); null when no writer takes it. */
private fun jpeg(image: BufferedImage): ByteArray? {
    val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
    rgb.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
    val out = ByteArrayOutputStream()
    return if (ImageIO.write(rgb, "jpg", out)) out.toByteArray() else null
}
