package ai.zallavel.desktop.dev

import ai.zallavel.desktop.integrations.LibraryHealthCardBody
import ai.zallavel.desktop.integrations.LibraryHealthPreview
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.macBackground

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density

import java.io.File
import java.time.ZoneOffset

import kotlin.system.exitProcess

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

fun main(args: Array<String>) {
    if (args.size < 3) {
        System.err.println("usage: LibraryHealthShot <out.png> <issues|empty> <purple|dark|light>")
        exitProcess(64)
    }
    val outFile = File(args[0])
    val kind = MacThemeKind.entries.firstOrNull { it.name.equals(args[2], ignoreCase = true) }
    if (kind == null) {
        System.err.println("unknown theme ${args[2]}")
        exitProcess(64)
    }
    // Any value other than "empty" renders the issues state.
    val firstRun = args[1] == "empty"
    // The optional fourth argument falls back to 0 when it is absent or not an integer.
    val unchecked = args.getOrNull(3)?.toIntOrNull() ?: 0
    val state = LibraryHealthPreview.state(empty = firstRun, unchecked = unchecked)

    val scale = 2f
    val widthPx = ((MacTokens.Modal.largeWidth + MacTokens.Modal.padding * 2).value * scale).toInt()
    // Generous canvas; the card reports its real height via onSizeChanged.
    val heightPx = ((MacTokens.Window.mainHeight + MacTokens.Window.titlebarHeight).value * scale * 1.6f).toInt()

    var cardHeightPx = 0
    val scene = ImageComposeScene(widthPx, heightPx, density = Density(scale)) {
        MacTheme(kind) {
            // Reduced motion keeps animations from leaving the capture mid-transition.
            CompositionLocalProvider(LocalReduceMotion provides true) {
                Box(Modifier.fillMaxSize().macBackground(Mac.colors)) {
                    Box(
                        Modifier
                            .padding(MacTokens.Modal.padding)
                            .width(MacTokens.Modal.largeWidth)
                            .onSizeChanged { cardHeightPx = it.height },
                    ) {
                        // A fixed offset makes timestamps render the same on any machine.
                        LibraryHealthCardBody(
                            state = state,
                            onFix = {},
                            onFixAll = {},
                            onCheck = {},
                            onReveal = {},
                            zone = ZoneOffset.ofHours(-8),
                        )
                    }
                }
            }
        }
    }

    // Composition settles, then the size callback fires — render a few frames to produce a real frame.
    var nanos = 0L
    // Each frame advances the clock 100 ms, so 20 frames cover 2 s before the captured frame.
    repeat(20) { scene.render(nanos); nanos += 100_000_000L }
    val surface = scene.render(nanos)

    // Card height plus the padding above and below it. The height stays 0 if the size callback
    // never fired, and the raster surface needs at least 1 row, so the result is clamped to
    // 1..heightPx.
    val cropH = (cardHeightPx + (MacTokens.Modal.padding.value * scale * 2).toInt()).coerceIn(1, heightPx)
    val cropped = Surface.makeRasterN32Premul(widthPx, cropH)
    val src = Rect.makeWH(widthPx.toFloat(), cropH.toFloat())
    // Source and destination are the same rect, so the top-left region is copied pixel for pixel
    // without scaling.
    cropped.canvas.drawImageRect(surface, src, src)
    val data = cropped.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG) ?: run {
        System.err.println("encode failed")
        exitProcess(1)
    }
    outFile.parentFile?.mkdirs()
    outFile.writeBytes(data.bytes)
    scene.close()
    println(outFile.path)
    exitProcess(0)
}
