package ai.zallavel.desktop.dev

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.pipeline.DiscoverRegion
import ai.zallavel.core.pipeline.TMDbMediaType
import ai.zallavel.core.server.ServerServices
import ai.zallavel.core.tmdb.TMDBContentCache
import ai.zallavel.desktop.DesktopBuildKind
import ai.zallavel.desktop.DesktopSecrets
import ai.zallavel.desktop.discover.DiscoverSearchService
import ai.zallavel.desktop.discover.ResultsGrid
import ai.zallavel.desktop.discover.discoverSearchResults
import ai.zallavel.desktop.discover.releaseMark
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.DesktopSealer
import ai.zallavel.desktop.storage.FileKeyValueStore
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.macBackground

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density

import java.io.File

import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface

private const val MAX_SHOWN = 12

/**
 * Renders the Discover search results for a query into a PNG. Headless: it never shows a
 * window and refuses to run in the app's own data folder.
 *
 * usage: DiscoverSearchShot <out.png> <probe dir> <query> <purple|dark|light> [hover-title]
 *
 * With a hover title, the pointer lands on the first card whose content description starts
 * with it, so the card's hover state appears in the screenshot.
 */
fun main(args: Array<String>) {
    if (args.size < 4) {
        System.err.println("usage: DiscoverSearchShot <out.png> <probe dir> <query> <purple|dark|light>")
        exitProcess(64)
    }
    val out = File(args[0])
    val dir = File(args[1])
    // The stores below write identity, token and account files into this folder. Canonical paths
    // make different spellings or links of the app's data folder compare equal.
    require(dir.canonicalFile != DesktopPlatform.dataDirectory.canonicalFile) {
        "The shot must not run in the app's own data folder."
    }
    dir.mkdirs()

    val theme = MacThemeKind.entries.firstOrNull { it.name.equals(args[3], ignoreCase = true) }
        ?: run { System.err.println("unknown theme ${args[3]}"); exitProcess(64) }

    fun store(file: String) = FileKeyValueStore(File(dir, "$file.json"))
    // A blank ORGO_BASE_URL falls back to the default.
    val baseUrl = System.getenv("ORGO_BASE_URL")?.takeIf { it.isNotBlank() } ?: "https://api.media-service.example"
    val http = OrgoHttp(baseUrl)
    val identity = InstallIdentity(store("zallavel.identity"))
    val auth = AuthRepository(
        http = http,
        identity = identity,
        tokenStore = TokenStore(store("zallavel.token"), DesktopSealer("zallavel.auth.token")),
        proxyKey = DesktopSecrets.proxyKey,
        accountStore = AccountStore(store("zallavel.account"), DesktopSealer("zallavel.account.refresh")),
        appName = "DiscoverSearchShot",
    )
    val server = ServerServices(
        http = http,
        auth = auth,
        identity = identity,
        clientInfo = ClientInfo(identity, store("zallavel.client"), "1.0.9", "windows"),
        cache = store("zallavel.serversync"),
        cacheEnabled = { true },
        deviceClass = "PC",
        buildKind = DesktopBuildKind.current,
    )
    val search = DiscoverSearchService(server.tmdb, TMDBContentCache(store("content-cache")))

    runBlocking { search.search(args[2]) }
    val results = discoverSearchResults(search.results, TMDbMediaType.all, DiscoverRegion.domestic)
    println("\"${args[2]}\": ${results.size} results shown of ${search.results.size}")
    results.forEach {
        val mark = releaseMark(it)
        println(
            "  ${it.id} ${it.title} (${it.year}) v${it.voteCount} ${it.originalLanguage} [${it.releaseDate}] " +
                "${mark?.let { m -> "${m.kind} \"${m.label}\"" } ?: "-"}",
        )
    }

    val scale = 2f
    val width = (MacTokens.Window.mainWidth.value * scale).toInt()
    // 900 dp at scale 2 gives 1800 px.
    val height = (900f * scale).toInt()
    var gridBottom = 0
    val scene = ImageComposeScene(
        width = width,
        height = height,
        density = Density(scale),
        content = {
            MacTheme(theme) {
                CompositionLocalProvider(LocalReduceMotion provides true) {
                    Box(Modifier.fillMaxSize().macBackground(Mac.colors)) {
                        // Records the grid's bottom edge in root pixels, which is used for the
                        // crop.
                        Box(Modifier.onGloballyPositioned { gridBottom = it.boundsInRoot().bottom.toInt() }) {
                            ResultsGrid(
                                answeredQuery = null,
                                results = results.take(MAX_SHOWN),
                                isInWatchlist = { false },
                                open = {},
                                onAdd = {},
                            )
                        }
                    }
                }
            }
        },
    )

    // Scene time advances 100 ms per frame, matched by a real sleep. 80 frames is 8 s of both.
    var nanos = 0L
    // Render repeatedly, with real time passing, so asynchronous work can settle.
    repeat(80) {
        scene.render(nanos)
        nanos += 100_000_000L
        Thread.sleep(100)
    }

    // A blank fifth argument counts as no hover title.
    val hoverTitle = args.getOrNull(4)?.takeIf { it.isNotBlank() }
    if (hoverTitle != null) {
        val card = scene.semanticsOwners
            .flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            .firstOrNull { node ->
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith(hoverTitle) }
            } ?: run {
            System.err.println("no card labelled \"$hoverTitle\"")
            exitProcess(1)
        }
        val center = card.boundsInRoot.center
        // Bounds are in pixels; dividing by scale reports dp.
        println("hover \"$hoverTitle\" at ${center.x / scale},${center.y / scale} dp")
        // Enter goes before Move so the pointer arrives at the card as a fresh entry.
        scene.sendPointerEvent(PointerEventType.Enter, center)
        scene.sendPointerEvent(PointerEventType.Move, center)
        // Give the hover state frames to settle.
        repeat(20) {
            // Scene time still advances 100 ms per frame here, but the real sleep is only 50 ms.
            nanos += 100_000_000L
            scene.render(nanos)
            Thread.sleep(50)
        }
    }

    val image = scene.render(nanos)
    // Crop to the rendered content so the screenshot has no empty band below the grid.
    val contentHeight = gridBottom.coerceIn(1, image.height)
    val cropped = Surface.makeRasterN32Premul(image.width, contentHeight)
    cropped.canvas.drawImage(image, 0f, 0f)
    val png = cropped.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)
        ?: run { System.err.println("encode failed"); exitProcess(1) }
    // parentFile is null for a bare file name, which then writes to the working directory.
    out.parentFile?.mkdirs()
    out.writeBytes(png.bytes)
    scene.close()
    println(out.path)
    exitProcess(0)
}
