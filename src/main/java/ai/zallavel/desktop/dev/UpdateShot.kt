package ai.zallavel.desktop.dev

import ai.zallavel.desktop.shell.MacSheetPanel
import ai.zallavel.desktop.storage.FileKeyValueStore
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground
import ai.zallavel.desktop.update.AppUpdater
import ai.zallavel.desktop.update.UpdateFeed
import ai.zallavel.desktop.update.UpdateInstaller
import ai.zallavel.desktop.update.UpdateReminderSheet
import ai.zallavel.desktop.update.UpdateResultSheet
import ai.zallavel.desktop.update.Updates
import ai.zallavel.desktop.update.UpdatesCard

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
import java.nio.file.Files

import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.jetbrains.skia.EncodedImageFormat

/**
 * Renders the updates card, and for the non-card states a sheet over it, to a PNG,
 * driven by a synthetic [UpdateFeed]. A real [AppUpdater] runs one check on an
 * unconfined scope against that feed before the scene is rendered.
 *
 *     UpdateShot <out.png> <card | card-ready | reminder | reminder-required | updated | failed>
 *                <purple|dark|light>
 */
fun main(args: Array<String>) {
    if (args.size < 3) {
        System.err.println(
            "usage: UpdateShot <out.png> <card|card-ready|reminder|reminder-required|updated|failed> <purple|dark|light>",
        )
        // 64 is the conventional usage-error exit status.
        exitProcess(64)
    }
    val out = File(args[0])
    val state = args[1]
    // An unknown theme name also exits 64, but prints no usage line.
    val kind = MacThemeKind.entries.firstOrNull { it.name.equals(args[2], ignoreCase = true) } ?: exitProcess(64)

    val notes = UpdateFeed.bundledNotes()
    val newest = notes.first().version
    // The second note's version stands in as the installed one; with a single note it falls back
    // to "1.0.0". An empty notes list makes first() throw.
    val installed = notes.getOrNull(1)?.version ?: "1.0.0"
    val feed = UpdateFeed(
        version = newest,
        size = 120_000_000,
        sha256 = "a".repeat(64),
        url = "https://downloads.example/x.msi",
        minimumVersion = if (state == "reminder-required") newest else null,
        notes = notes,
    )

    val dir = Files.createTempDirectory("update-shot").toFile()
    val updater = AppUpdater(
        installedVersion = if (state == "card" || state == "updated") newest else installed,
        prefs = FileKeyValueStore(File(dir, "updates.json")),
        scope = CoroutineScope(Dispatchers.Unconfined),
        fetchFeed = {
            // "card" and "updated" get a feed whose version is the older one, below the installed version.
            if (state == "card" || state == "updated") feed.copy(version = installed) else feed
        },
        download = { _, _ -> val file = File(dir, "x.msi"); file.writeText("x"); file },
        install = { },
        isQuiet = { false },
    )
    updater.setAutoInstall(false)
    // The check completes before the scene is built, so the card's first frame already shows its
    // result.
    runBlocking { updater.check(askedFor = false) }

    // The result sheet shows what Updates.result holds for this launch.
    Updates.result = Updates.Result.Installed(
        if (state == "updated") {
            UpdateInstaller.Outcome.Updated(installed, newest, true)
        } else {
            UpdateInstaller.Outcome.Failed(newest, UpdateInstaller.describe("exit 1618"), null, true, "exit 1618")
        },
    )

    val scale = 2f
    val w = (MacTokens.Window.mainWidth.value * scale).toInt()
    // Height includes the titlebar; both sides are scaled 2x, so 100 dp becomes 200 px.
    val h = ((MacTokens.Window.mainHeight + MacTokens.Window.titlebarHeight).value * scale).toInt()

    val scene = ImageComposeScene(w, h, density = Density(scale)) {
        MacTheme(kind) {
            // Reduced motion keeps the capture from landing mid-animation.
            CompositionLocalProvider(LocalReduceMotion provides true) {
                Box(Modifier.fillMaxSize().macBackground(Mac.colors)) {
                    Box(Modifier.padding(MacTokens.Modal.padding).width(MacTokens.Modal.largeWidth)) {
                        UpdatesCard(updater = updater, onWhatsNew = {})
                    }
                    // Every state except the card ones shows a sheet over a scrim.
                    // "reminder" and "reminder-required" both show the reminder body.
                    if (!state.startsWith("card")) {
                        Box(
                            Modifier.fillMaxSize().background(Mac.colors.scrim).padding(top = MacTokens.Window.titlebarHeight),
                            contentAlignment = Alignment.TopCenter,
                        ) {
                            MacSheetPanel {
                                // Any state name not matched here, including unknown ones, renders
                                // the failed result.
                                when (state) {
                                    "reminder-required", "reminder" -> UpdateReminderSheet(updater, {}, {})
                                    else -> UpdateResultSheet(onCheckAgain = {}, onClose = {})
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    var nanos = 0L
    // Twenty frames at 100 ms steps, then the captured one at 2.0 s, so time-driven transitions
    // have settled before capture.
    repeat(20) { scene.render(nanos); nanos += 100_000_000L }
    val image = scene.render(nanos)
    // Exits with status 1 if PNG encoding yields no data.
    val png = image.encodeToData(EncodedImageFormat.PNG) ?: exitProcess(1)
    // parentFile is null for a bare file name, so no directory is made then.
    out.parentFile?.mkdirs()
    out.writeBytes(png.bytes)
    scene.close()
    // Removes the temporary store file and the fake download.
    dir.deleteRecursively()
    // The printed path lets a calling script find the image.
    println(out.path)
    exitProcess(0)
}
