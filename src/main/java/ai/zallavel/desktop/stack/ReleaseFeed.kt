package ai.zallavel.desktop.stack

import ai.zallavel.core.net.orgoSetting
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Finds the newest Windows build of each [StackService], with everything [VerifiedDownload] holds
 * it to: the exact size, the published digest and, for qBittorrent, the detached signature.
 *
 *  - Radarr, Sonarr, Prowlarr and FlareSolverr: the latest GitHub release of [StackService.repo],
 *    its Windows asset and the SHA-256 digest GitHub publishes for it.
 *  - qBittorrent: the newest x64 installer in its SourceForge file feed (size and MD5 from the
 *    feed), with the `.asc` signature published beside it.
 *  - Plex Media Server: plex.tv's download list (SHA-1 checksum).
 *  - Jellyfin: the latest stable Windows installer on its own repository, with its `.sha256sum`.
 *
 * Where a list names no size, the download's own `Content-Length` is taken. Anything that can't
 * be found throws [StackFeedException] with a sentence for the person.
 */
internal class ReleaseFeed(private val client: OkHttpClient) {

    suspend fun latest(service: StackService): StackRelease = withContext(Dispatchers.IO) {
        when (service) {
            StackService.QBittorrent -> qbittorrent()
            StackService.PlexMediaServer -> plex()
            StackService.Jellyfin -> jellyfin()
            else -> github(service)
        }
    }

    private fun github(service: StackService): StackRelease {
        val repo = checkNotNull(service.repo) { "${service.displayName} has no GitHub releases" }
        val release = JSONObject(text("$GITHUB/repos/$repo/releases/latest", service))
        val pattern = if (service == StackService.FlareSolverr) FLARESOLVERR_ASSET else SERVARR_ASSET
        val assets = release.optJSONArray("assets")
        val asset = (0 until (assets?.length() ?: 0)).map { assets!!.getJSONObject(it) }
            .firstOrNull { pattern.matches(it.optString("name")) }
            ?: throw StackFeedException("${service.displayName}'s newest release has no Windows download.")
        // GitHub gives the digest as "sha256:<hex>".
        val digest = asset.optString("digest").takeIf { it.startsWith("sha256:") }?.removePrefix("sha256:")
            ?: throw StackFeedException("${service.displayName}'s newest release publishes no checksum.")
        return StackRelease(
            service = service,
            version = release.optString("tag_name").removePrefix("v"),
            fileName = asset.getString("name"),
            url = asset.getString("browser_download_url"),
            digest = digest,
            size = asset.getLong("size"),
            signatureUrl = null,
            confirmedBy = null,
        )
    }

    private fun qbittorrent(): StackRelease {
        val service = StackService.QBittorrent
        val feed = text(QBITTORRENT_FEED, service)
        // Each item names the file's path in its title and carries the size and MD5 of the file.
        val found = ITEM.findAll(feed).mapNotNull { item ->
            val path = TITLE.find(item.value)?.groupValues?.get(1)?.trim() ?: return@mapNotNull null
            val name = path.substringAfterLast('/')
            val version = QBITTORRENT_ASSET.matchEntire(name)?.groupValues?.get(1) ?: return@mapNotNull null
            val size = FILE_SIZE.find(item.value)?.groupValues?.get(1)?.toLongOrNull() ?: return@mapNotNull null
            val md5 = MD5.find(item.value)?.groupValues?.get(1) ?: return@mapNotNull null
            StackRelease(
                service = service,
                version = version,
                fileName = name,
                url = "$SOURCEFORGE_DOWNLOADS/${path.trimStart('/')}",
                digest = md5,
                size = size,
                signatureUrl = "$SOURCEFORGE_DOWNLOADS/${path.trimStart('/')}.asc",
                confirmedBy = "SourceForge",
                digestAlgorithm = MD5_ALGORITHM,
            )
        }.maxByOrNull { versionKey(it.version) }
        return found ?: throw StackFeedException("qBittorrent's downloads list no Windows installer right now.")
    }

    private fun plex(): StackRelease {
        val service = StackService.PlexMediaServer
        val windows = JSONObject(text(PLEX_DOWNLOADS, service)).optJSONObject("computer")?.optJSONObject("Windows")
        val releases = windows?.optJSONArray("releases")
        val build = (0 until (releases?.length() ?: 0)).map { releases!!.getJSONObject(it) }
            .firstOrNull { it.optString("build") == PLEX_BUILD }
            ?: throw StackFeedException("plex.tv lists no Windows download of Plex Media Server right now.")
        val url = build.getString("url")
        return StackRelease(
            service = service,
            version = windows?.optString("version").orEmpty(),
            fileName = url.substringAfterLast('/').substringBefore('?'),
            url = url,
            digest = build.getString("checksum"),
            size = contentLength(url, service),
            signatureUrl = null,
            confirmedBy = "plex.tv",
            digestAlgorithm = StackRelease.SHA_1,
        )
    }

    private fun jellyfin(): StackRelease {
        val service = StackService.Jellyfin
        val listing = text(JELLYFIN_FOLDER, service)
        val match = JELLYFIN_ASSET.findAll(listing).maxByOrNull { versionKey(it.groupValues[1]) }
            ?: throw StackFeedException("Jellyfin's downloads list no Windows installer right now.")
        val name = match.value
        val url = JELLYFIN_FOLDER + name
        // "<hex>  <file name>"
        val digest = text("$url.sha256sum", service).trim().substringBefore(' ')
        return StackRelease(
            service = service,
            version = match.groupValues[1],
            fileName = name,
            url = url,
            digest = digest,
            size = contentLength(url, service),
            signatureUrl = null,
            confirmedBy = "repo.jellyfin.org",
        )
    }

    /** The body of a GET of [url]; a failure throws [StackFeedException] naming [service]. */
    private fun text(url: String, service: StackService): String = call(url, "GET", service) { it.body.string() }

    /** The exact size of the download at [url], read from its headers. */
    private fun contentLength(url: String, service: StackService): Long =
        call(url, "HEAD", service) { it.header("Content-Length")?.toLongOrNull() }
            ?: throw StackFeedException("${service.displayName}'s download doesn't say how large it is.")

    private fun <T> call(url: String, method: String, service: StackService, read: (okhttp3.Response) -> T): T {
        val request = Request.Builder().url(url).method(method, null)
            .header("User-Agent", "ZallaVel-Windows-Setup")
            .header("Accept", "application/json, text/html, */*")
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw StackFeedException("${service.displayName}'s releases answered HTTP ${response.code}. Try again later.")
                }
                read(response)
            }
        } catch (e: StackFeedException) {
            throw e
        } catch (e: IOException) {
            throw StackFeedException("Couldn't reach ${service.displayName}'s releases. Check your internet connection.", e)
        }
    }

    companion object {
        /** Run setting that points every address below at `<value>/<host>/<path>` (stubs/releases.py). */
        const val FEED_SETTING = "ORGO_RELEASE_FEED_URL"
        private fun at(url: String): String =
            orgoSetting(FEED_SETTING)?.let { it.trimEnd('/') + "/" + url.removePrefix("https://") } ?: url
        private val GITHUB get() = at("https://api.github.com")
        private val QBITTORRENT_FEED get() = at("https://sourceforge.net/projects/qbittorrent/rss?path=/qbittorrent-win32")
        private val SOURCEFORGE_DOWNLOADS get() = at("https://downloads.sourceforge.net/project/qbittorrent")
        private val PLEX_DOWNLOADS get() = at("https://plex.tv/api/downloads/5.json")
        private const val PLEX_BUILD = "windows-x86_64"
        private val JELLYFIN_FOLDER get() = at("https://repo.jellyfin.org/files/server/windows/latest-stable/amd64/")
        private const val MD5_ALGORITHM = "MD5"

        private val SERVARR_ASSET = Regex(""".+\.windows-core-x64-installer\.exe""")
        private val FLARESOLVERR_ASSET = Regex("""flaresolverr_windows_x64\.zip""")
        /** The plain x64 installer; variants such as `_lt12_x64_` are other builds. */
        private val QBITTORRENT_ASSET = Regex("""qbittorrent_([0-9][0-9.]*)_x64_setup\.exe""")
        private val JELLYFIN_ASSET = Regex("""jellyfin_([0-9][0-9.]*)_windows-x64\.exe(?![.\w])""")
        private val ITEM = Regex("""<item>.*?</item>""", RegexOption.DOT_MATCHES_ALL)
        private val TITLE = Regex("""<title>(?:<!\[CDATA\[)?(.*?)(?:]]>)?</title>""", RegexOption.DOT_MATCHES_ALL)
        private val FILE_SIZE = Regex("""filesize="(\d+)"""")
        private val MD5 = Regex("""<media:hash algo="md5">([0-9a-fA-F]{32})</media:hash>""")

        /** "5.0.10" sorts after "5.0.9": each dotted part compared as a number, padded to four parts. */
        internal fun versionKey(version: String): String =
            version.split('.').map { it.toIntOrNull() ?: 0 }.plus(List(4) { 0 }).take(4)
                .joinToString(".") { it.toString().padStart(6, '0') }
    }
}
