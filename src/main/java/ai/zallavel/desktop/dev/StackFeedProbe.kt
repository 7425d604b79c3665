package ai.zallavel.desktop.dev

import ai.zallavel.desktop.stack.ReleaseFeed
import ai.zallavel.desktop.stack.StackFeedException
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.VerifiedDownload
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/** Resolves the newest stack releases — and optionally downloads one through the verifying
 * downloader — printing the version, digest and confirmation of each. `tamper` copies the chosen
 * release into a variant whose digest or signature is wrong; the download must then refuse and
 * leave no folder behind. The first argument is the download folder (default `build/stack-probe`),
 * the second names a component to download, and the third, `hash` or `signature`, names one of the
 * two corruptions. */
fun main(args: Array<String>) {
    val dir = File(args.getOrElse(0) { "build/stack-probe" })
    val download = args.getOrNull(1)?.takeIf { it.isNotBlank() }
    val tamper = args.getOrNull(2)?.takeIf { it.isNotBlank() }
    val client = OkHttpClient()
    val feed = ReleaseFeed(client)
    var failed = false
    runBlocking {
        // Each service resolves independently; one failure marks the run failed but the others
        // still print.
        val releases = StackService.entries.associateWith { service ->
            runCatching { feed.latest(service) }
                .onFailure { failure -> failed = true; println("${service.displayName}: FAILED ${failure.message}") }
                .getOrNull()
        }
        for (release in releases.values.filterNotNull()) {
            println("${release.service.displayName} ${release.version}: ${release.fileName} " +
                "${release.size} bytes ${release.digestAlgorithm} ${release.digest.take(12)}… " +
                "confirmed by ${release.confirmedBy ?: "GitHub only"}" +
                if (release.signatureUrl != null) ", PGP signed" else "")
        }
        if (download != null) {
            // An argument naming no service throws here instead of exiting quietly.
            val service = StackService.entries.first { it.name.equals(download, ignoreCase = true) }
            // The chosen service's feed already failed, so there is nothing to download.
            val chosen = releases[service] ?: exitProcess(1)
            val candidate = when (tamper) {
                // A reversed digest must not match the downloaded bytes.
                "hash" -> chosen.copy(digest = chosen.digest.reversed())
                // Points at the signature of another asset, which must not verify these bytes.
                "signature" -> chosen.copy(
                    signatureUrl = chosen.url.replace(chosen.fileName, chosen.fileName.replace("_x64_", "_lt12_x64_")) + ".asc",
                )
                else -> chosen
            }
            // Snapshot the folder before downloading so only entries created by this fetch count
            // as left behind; a missing folder lists as empty.
            val listed = dir.listFiles()?.toSet().orEmpty()
            try {
                val file = VerifiedDownload(client, dir).fetch(candidate)
                println("downloaded and verified: ${file.path} (${file.length()} bytes)")
                // A tampered release that still verifies means the check let it through, so the
                // run fails.
                if (tamper != null) failed = true
            } catch (refused: StackFeedException) {
                println("refused: ${refused.message}")
                val left = dir.listFiles()?.toSet().orEmpty() - listed
                println("left behind: ${left.size} folder(s)")
                // A refusal is the expected outcome only under tampering, and even then it fails
                // if any new folder remains.
                if (tamper == null || left.isNotEmpty()) failed = true
            }
        }
    }
    exitProcess(if (failed) 1 else 0)
}
