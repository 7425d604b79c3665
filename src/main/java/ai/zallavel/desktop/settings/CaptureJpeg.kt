package ai.zallavel.desktop.settings

import java.awt.image.BufferedImage

/** JPEG bytes for a captured window image. */
internal fun captureJpeg(image: BufferedImage): ByteArray? =
    jpeg(image)
