package ai.zallavel.desktop.settings

import java.awt.Rectangle
import java.awt.Robot
import java.awt.image.BufferedImage

/** A screen capture, or null when the platform cannot capture (guarded — no crash). */
internal fun captureScreen(bounds: Rectangle): BufferedImage? =
    try {
        Robot().createScreenCapture(bounds)
    } catch (e: Throwable) {
        // Any Throwable, including errors, gives null instead of reaching the caller.
        null
    }
