package ai.zallavel.desktop.dev

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.server.ServerServices
import ai.zallavel.desktop.DesktopSecrets
import ai.zallavel.desktop.detail.DetailCastSection
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.DesktopSealer
import ai.zallavel.desktop.storage.FileKeyValueStore
import ai.zallavel.desktop.theme.LocalReduceMotion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTheme
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density

import java.io.File

/**
 * Offscreen proof of Detail's cast row: pulls a show's cast from TMDB,
 * renders [DetailCastSection] and writes the visible part as a PNG.
 * `end` scrolls the row to the last item so the trailing edge / last
 * face is what you see; `start` leaves it at the first. Args: out.png,
 * probe-dir, tv id, start|end, purple|dark|light.
 */
fun main(args: Array<String>) {
  // Exit code 64 is the sysexits usage error.
  if (args.size < 5) {
    System.err.println("usage: CastRowShot <out.png> <probe dir> <tv id> <start|end> <purple|dark|light>")
    kotlin.system.exitProcess(64)
  }
  val out = File(args[0])
  val dir = File(args[1])
  // Never run this against the app's live data folder.
  require(dir.canonicalFile != DesktopPlatform.dataDirectory.canonicalFile) {
    "The shot must not run in the app's own data folder."
  }
  dir.mkdirs()
  val kind = MacThemeKind.entries.firstOrNull { it.name.equals(args[4], ignoreCase = true) }
    ?: run {
      System.err.println("unknown theme ${args[4]}")
      kotlin.system.exitProcess(64)
    }
  // A blank ORGO_BASE_URL counts as unset.
  val baseUrl = System.getenv("ORGO_BASE_URL")?.takeIf { it.isNotBlank() }
    ?: "https://api.castshot.example"

  // Every store is its own JSON file inside the probe dir, so identity, token and account state
  // stay out of the app's data folder.
  fun store(name: String) = FileKeyValueStore(File(dir, "$name.json"))

  val http = OrgoHttp(baseUrl)
  val identity = InstallIdentity(store("zallavel.identity"))
  val auth = AuthRepository(
    http = http,
    identity = identity,
    tokenStore = TokenStore(store("zallavel.token"), DesktopSealer("zallavel.auth.token")),
    proxyKey = DesktopSecrets.proxyKey,
    accountStore = AccountStore(store("zallavel.account"), DesktopSealer("zallavel.account.refresh")),
    appName = "CastRowShot",
  )
  val clientInfo = ClientInfo(identity, store("zallavel.client"), "1.0.9", "windows")
  val server = ServerServices(
    http = http,
    auth = auth,
    identity = identity,
    clientInfo = clientInfo,
    cache = store("zallavel.serversync"),
    cacheEnabled = { true },
    deviceClass = "PC",
    buildKind = ai.zallavel.desktop.DesktopBuildKind.current,
  )

  // toInt throws if the tv id is not numeric.
  val tv = kotlinx.coroutines.runBlocking { server.tmdb.tvDetails(args[2].toInt()) }
  // Duplicate cast ids are kept once, first occurrence winning. Missing credits give an empty row
  // rather than a failure.
  val cast = (tv.credits?.cast ?: emptyList()).distinctBy { it.id }
  println("${tv.name}: ${cast.size} cast")

  val scale = 2f
  val width = (MacTokens.Window.mainWidth.value * scale).toInt()
  // 480 dp at scale 2 gives a 960 px tall canvas; the width is the main window width times 2.
  val height = (480 * scale).toInt()
  val state = LazyListState()
  // Written by onGloballyPositioned during render and stays 0 until the first layout, so it is
  // read only after settling.
  var sectionBottomPx = 0
  val scene = ImageComposeScene(width, height, Density(scale)) {
    MacTheme(kind) {
      CompositionLocalProvider(LocalReduceMotion provides true) {
        Box(
          Modifier.fillMaxSize().macBackground(Mac.colors).padding(vertical = MacTokens.Spacing.xl),
          contentAlignment = Alignment.TopStart,
        ) {
          // Report the section's bottom edge for the crop.
          Box(Modifier.onGloballyPositioned { sectionBottomPx = it.boundsInRoot().bottom.toInt() }) {
            DetailCastSection(cast = cast, rowState = state)
          }
        }
      }
    }
  }

  // Fixed frame clock; settle, then scroll to the end, settle again, draw.
  var frame = 0L
  fun settle(frames: Int) {
    repeat(frames) {
      scene.render(frame)
      // Frame time is in nanoseconds, so each step advances 100 ms and settle(60) covers 6 s of
      // clock time.
      frame += 100_000_000L
      Thread.sleep(100)
    }
  }
  settle(10)
  // Only "end" scrolls; any other value leaves the first item in view. An empty cast is skipped
  // because lastIndex would be -1.
  if (args[3] == "end" && cast.isNotEmpty()) {
    kotlinx.coroutines.runBlocking { state.scrollToItem(cast.lastIndex) }
  }
  settle(60)
  val visible = state.layoutInfo.visibleItemsInfo.map { it.index }
  println("visible items ${visible.firstOrNull()}..${visible.lastOrNull()} of ${cast.size}")

  val image = scene.render(frame)
  // Crop to the cast section plus a margin.
  val cropH = (sectionBottomPx + MacTokens.Spacing.xl.value * scale).toInt()
    .coerceAtMost(image.height)
  val cropped = org.jetbrains.skia.Surface.makeRasterN32Premul(image.width, cropH)
    .also { it.canvas.drawImage(image, 0f, 0f) }.makeImageSnapshot()
  val png = cropped.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)
    ?: run {
      System.err.println("encode failed")
      kotlin.system.exitProcess(1)
    }
  out.parentFile?.mkdirs()
  out.writeBytes(png.bytes)
  scene.close()
  println(out.path)
  kotlin.system.exitProcess(0)
}
