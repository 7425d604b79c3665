package ai.zallavel.desktop.dev

import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.onboarding.OnboardingDeps
import ai.zallavel.desktop.onboarding.OnboardingView
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density

import java.io.File

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.jetbrains.skia.EncodedImageFormat

/**
 * Development-only off-screen snapshot of the onboarding view, written to a PNG.
 * args: `<out.png> <page> <theme>`, where the theme is a [MacThemeKind] name (case-insensitive).
 */
fun main(args: Array<String>) {
    if (args.size < 3) {
        System.err.println(
            "usage: OnboardingShot <out.png> <page> <purple|dark|light>",
        )
        // 64 is the sysexits usage-error code; a non-numeric page instead throws from toInt below.
        exitProcess(64)
    }
    val outFile = File(args[0])
    val page = args[1].toInt()
    val kind = MacThemeKind.entries.firstOrNull { it.name.equals(args[2], ignoreCase = true) } ?: run {
        System.err.println("unknown theme ${args[2]}")
        exitProcess(64)
    }
    // Render at 2x the main window size, title bar included.
    val renderDensity = 2f
    val widthPx = (MacTokens.Window.mainWidth * renderDensity).value.toInt()
    // Title bar height is added before scaling, and .value.toInt() drops any fraction, e.g.
    // (400.dp + 28.dp) × 2 gives 856 px.
    val heightPx = ((MacTokens.Window.mainHeight + MacTokens.Window.titlebarHeight) * renderDensity).value.toInt()

    val account = AccountModel(
        scope = CoroutineScope(Dispatchers.Default),
        auth = DesktopGraph.auth,
        settings = DesktopGraph.settings,
        browser = DesktopGraph.signIn,
    )
    val deps = OnboardingDeps(
        arr = DesktopGraph.arrUi,
        media = DesktopGraph.media,
        store = DesktopGraph.settingsStore,
        account = account,
        isHouseholdOwner = { true },
    )

    val scene = ImageComposeScene(
        width = widthPx,
        height = heightPx,
        density = Density(renderDensity),
        content = {
            MacTheme(kind) {
                // Reduce motion is forced, so animations settle within the pumped frames.
                CompositionLocalProvider(LocalReduceMotion provides true) {
                    Box(Modifier.fillMaxSize().macBackground(Mac.colors), contentAlignment = Alignment.TopStart) {
                        OnboardingView(deps, {}, page)
                    }
                }
            }
        },
    )
    // Pump frames so animations settle before the final grab.
    var nanos = 0L
    // Advances the frame clock 100 ms per render, so 30 frames reach 3 s; the 50 ms sleep lets
    // work on other threads progress between frames.
    repeat(30) {
        scene.render(nanos)
        nanos += 100_000_000L
        Thread.sleep(50)
    }
    val image = scene.render(nanos)
    val png = image.encodeToData(EncodedImageFormat.PNG) ?: run {
        System.err.println("encode failed")
        exitProcess(1)
    }
    // parentFile is null for a bare file name, so no directory is created then.
    outFile.parentFile?.mkdirs()
    outFile.writeBytes(png.bytes)
    scene.close()
    println(outFile.path)
    exitProcess(0)
}
