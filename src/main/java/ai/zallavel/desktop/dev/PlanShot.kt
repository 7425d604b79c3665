package ai.zallavel.desktop.dev

import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.plan.ManagePlanPage
import ai.zallavel.desktop.plan.ServerPaddleCheckout
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.macBackground

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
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
import org.jetbrains.skia.Image

/** Dev-only offscreen screenshot of the Manage Plan page (or, with what = "gate", the gate cards),
 *  written as a PNG.
 *  Args: <out.png> <what> <theme name>    */
fun main(args: Array<String>) {
    val out = File(args[0])
    val what = args[1]
    // Matching is case-insensitive, and an unknown theme name throws NoSuchElementException.
    val kind = MacThemeKind.entries.first { it.name.equals(args[2], ignoreCase = true) }
    val scale = 2f
    val wPt = 720
    val hPt = if (what == "gate") 360 else 1400

    val scope = CoroutineScope(Dispatchers.Default)
    val account = AccountModel(scope, DesktopGraph.auth, DesktopGraph.settings, DesktopGraph.signIn)
    val model = HouseholdModel(
        account, DesktopGraph.settings, DesktopGraph.clientInfo,
        ServerPaddleCheckout(DesktopGraph.server.transport),
        HouseholdActions(
            DesktopGraph.server.transport,
            DesktopGraph.server.householdProfiles,
            DesktopGraph.server.watchlist,
            {},
        ),
        scope,
    )

    // Pixel size is points times scale: 720 pt gives 1440 px wide, and heights are 720 px for the
    // gate or 2800 px otherwise.
    val scene = ImageComposeScene((wPt * scale).toInt(), (hPt * scale).toInt(), density = Density(scale)) {
        MacTheme(kind) {
            // Reduced motion keeps animated values from varying between captures.
            CompositionLocalProvider(LocalReduceMotion provides true) {
                Box(Modifier.fillMaxSize().macBackground(Mac.colors).padding(MacTokens.Spacing.xl), contentAlignment = Alignment.TopStart) {
                    if (what == "gate") {
                        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
                            SettingsCard(content = ComposableSingletonsPlanShotKt.PlanGateWithViewer)
                            SettingsCard(content = ComposableSingletonsPlanShotKt.PlanGateWithoutViewer)
                        }
                    } else {
                        ManagePlanPage(model, null)
                    }
                }
            }
        }
    }
    // Advance the frame clock so animations settle before the final capture.
    var nanos = 0L
    // Thirty steps of 100 ms give 3 s of frame-clock time, while the 50 ms real sleep lets work on
    // the Default scope progress between frames.
    repeat(30) { scene.render(nanos); nanos += 100_000_000L; Thread.sleep(50) }
    // A failed encode throws here, so no empty PNG is written.
    val png = checkNotNull(scene.render(nanos).encodeToData(EncodedImageFormat.PNG)).bytes
    // A bare file name has no parent, so it is written to the working directory.
    out.parentFile?.mkdirs(); out.writeBytes(png)
    println(out.path)
    exitProcess(0)
}
