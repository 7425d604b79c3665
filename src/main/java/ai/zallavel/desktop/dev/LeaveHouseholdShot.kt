package ai.zallavel.desktop.dev

import ai.zallavel.desktop.household.HouseholdLeave
import ai.zallavel.desktop.household.LeaveHouseholdCard
import ai.zallavel.desktop.household.LeaveHouseholdSheetBody
import ai.zallavel.desktop.shell.MacSheetPanel
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.skia.EncodedImageFormat

/**
 * Offscreen screenshot harness for the leave-household surface: renders the destructive
 * card on a themed backdrop, and optionally the confirm sheet in a given [HouseholdLeave.Phase]
 * on top, using Compose Desktop's `ImageComposeScene` under `MacTheme`.
 *
 * States:
 *  - `card` — the bare [LeaveHouseholdCard];
 *  - `sheet` — Idle, the confirm sheet opened;
 *  - `sheet-leaving` — the sheet in the Leaving phase;
 *  - `sheet-failed` — the sheet showing the refusal message.
 *
 * usage: LeaveHouseholdShot <out.png> <card|sheet|sheet-leaving|sheet-failed> <purple|dark|light>
 */
fun main(args: Array<String>) {
    // 64 is the sysexits usage-error code.
    if (args.size < 3) {
        System.err.println("usage: LeaveHouseholdShot <out.png> <card|sheet|sheet-leaving|sheet-failed> <purple|dark|light>")
        exitProcess(64)
    }
    val out = File(args[0])
    val state = args[1]
    // Theme names match case-insensitively, so "Dark" and "dark" both work.
    val kind = MacThemeKind.entries.firstOrNull { it.name.equals(args[2], ignoreCase = true) }
        ?: run { System.err.println("unknown theme ${args[2]}"); exitProcess(64) }

    // Mock owner name shown on screen.
    val owner = "Dana"

    // Pixel size and Density both use this factor, so each dp becomes 2 px in the PNG.
    val scale = 2f
    val width = (MacTokens.Window.mainWidth.value * scale).toInt()
    // The titlebar is added so the image covers the full window, not only the content area.
    val height = (MacTokens.Window.mainHeight + MacTokens.Window.titlebarHeight).value.times(scale).toInt()

    // Any state other than the two named sheet states gets Idle, including "card" and unrecognised
    // strings.
    val phase: HouseholdLeave.Phase = when (state) {
        "sheet-leaving" -> HouseholdLeave.Phase.Leaving
        "sheet-failed" -> HouseholdLeave.Phase.Failed(HouseholdLeave.refusedCopy(owner))
        else -> HouseholdLeave.Phase.Idle
    }

    val scene = ImageComposeScene(
        width = width,
        height = height,
        density = Density(scale),
        content = {
            MacTheme(kind) {
                // Reduce motion so the rendered frame is deterministic.
                CompositionLocalProvider(LocalReduceMotion provides true) {
                    Box(Modifier.fillMaxSize().macBackground(Mac.colors)) {
                        Box(Modifier.padding(MacTokens.Modal.padding).width(MacTokens.Modal.largeWidth)) {
                            LeaveHouseholdCard(ownerName = owner, onLeave = {})
                        }
                        // Every state except "card" draws the sheet, so a misspelled state still
                        // renders the Idle sheet.
                        if (state != "card") {
                            // The top padding makes the sheet start below the titlebar band rather
                            // than at the image edge.
                            Box(
                                Modifier.fillMaxSize()
                                    .background(Mac.colors.scrim)
                                    .padding(top = MacTokens.Window.titlebarHeight),
                                contentAlignment = Alignment.TopCenter,
                            ) {
                                MacSheetPanel {
                                    LeaveHouseholdSheetBody(
                                        ownerName = owner,
                                        phase = phase,
                                        onCancel = {},
                                        onLeave = {},
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )

    var nanos = 0L
    // Twenty frames at 100 ms steps advance virtual time to 2,000,000,000 ns before the captured
    // frame, so animations shorter than two seconds show their end state.
    repeat(20) { scene.render(nanos); nanos += 100_000_000L } // settle composition and animations
    val png = scene.render(nanos).encodeToData(EncodedImageFormat.PNG)
        ?: run { System.err.println("encode failed"); exitProcess(1) }
    // parentFile is null for a bare file name; then nothing is created.
    out.parentFile?.mkdirs()
    out.writeBytes(png.bytes)
    scene.close()
    println(out.path)
    exitProcess(0)
}
