package ai.zallavel.desktop.update

import ai.zallavel.desktop.stack.PublishedFile
import ai.zallavel.desktop.stack.StackFeedException
import ai.zallavel.desktop.stack.VerifiedDownload
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.FileKeyValueStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The one shared holder for in-app updates: where installers are staged, the installer that
 * applies them, and the result to show on this launch.
 */
object Updates {
    const val CATEGORY = "APP_UPDATE"

    /** Prefix of the folders staged downloads are kept in. */
    private const val FOLDER_PREFIX = "zallavel-"

    /**
     * Whether anything here can actually check, fetch, or install an update. Only on Windows.
     */
    val supported: Boolean = DesktopPlatform.isWindows

    /**
     * The update result to show on this launch - `null` when there is none.
     */
    var result by mutableStateOf<Result?>(null)

    /**
     * What this launch has to tell about updates.
     */
    sealed interface Result {
        // Carries whatever outcome the installer reported for this launch.
        data class Installed(val outcome: UpdateInstaller.Outcome) : Result

        /**
         * The running version's release notes are to be shown.
         */
        data object WhatsNew : Result
    }

    /**
     * Where downloaded installers are staged: a folder in `%LOCALAPPDATA%` on Windows, otherwise
     * a subdirectory of the data directory.
     */
    val directory: File by lazy {
        // LOCALAPPDATA is used only on Windows, and when it is unset the data directory is used
        // instead.
        System.getenv("LOCALAPPDATA")
            ?.takeIf { DesktopPlatform.isWindows }
            ?.let { File(it, "ZallaVelUpdates") }
            ?: File(DesktopPlatform.dataDirectory, "updates")
    }

    /**
     * The installer stages in the same directory as the downloads, so takeOutcome and the download
     * reuse look in one place.
     */
    val installer: UpdateInstaller by lazy { UpdateInstaller(directory) }

    /**
     * Reads this launch's install outcome, if any, and once an update has been applied removes
     * the staged download folders. `null` when updates aren't supported, there is no outcome,
     * or it couldn't be read.
     */
    fun takeOutcome(): UpdateInstaller.Outcome? {
        // Off Windows nothing is read and no folders are touched.
        if (!supported) return null
        // A failure to read the outcome becomes null, so launch carries on without a result. The
        // version literal matches the one in whatsNewInThisVersion and create.
        val outcome = runCatching { installer.outcome("1.0.9") }.getOrNull()
        // After an applied update the staged downloads are no longer needed.
        if (outcome is UpdateInstaller.Outcome.Updated) {
            // Only the prefixed download folders are removed; other entries stay. listFiles gives
            // null when the directory doesn't exist, and then nothing is deleted. Failed deletions
            // are ignored.
            directory.listFiles { f -> f.isDirectory && f.name.startsWith(FOLDER_PREFIX) }
                ?.forEach { it.deleteRecursively() }
        }
        return outcome
    }

    /**
     * The release notes newer than [from] and not newer than [to]. If [from] isn't a valid
     * version, every note up to [to] is returned.
     */
    fun notesBetween(from: String, to: String): List<ReleaseNote> =
        UpdateFeed.bundledNotes().filter { note ->
            if (AppVersion.isValid(from) && !AppVersion.isNewer(note.version, from)) return@filter false
            // The lower bound is exclusive and the upper inclusive: with notes 1.0.7, 1.0.8 and
            // 1.0.9, from "1.0.7" and to "1.0.9" keep 1.0.8 and 1.0.9.
            !AppVersion.isNewer(note.version, to)
        }

    /**
     * The running version's own release notes.
     */
    fun whatsNewInThisVersion(): List<ReleaseNote> =
        UpdateFeed.bundledNotes().filter { it.version == "1.0.9" }

    /**
     * Builds the [AppUpdater] for this version: it fetches the feed, downloads and verifies the
     * installer, and hands it to [installer] before quitting.
     */
    fun create(
        scope: CoroutineScope,
        isQuiet: () -> Boolean,
        windowVisible: () -> Boolean,
        quit: () -> Unit,
    ): AppUpdater {
        // The 30-second limit covers the whole feed call, including reading the body.
        val httpClient = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
        // This client keeps OkHttp's default of no call timeout, so a large installer isn't cut
        // off by the 30-second limit that bounds the feed request.
        val downloads = VerifiedDownload(OkHttpClient(), directory)
        return AppUpdater(
            installedVersion = "1.0.9",
            prefs = FileKeyValueStore(File(DesktopPlatform.dataDirectory, "updates.json")),
            scope = scope,
            fetchFeed = { fetchFeed(httpClient) },
            download = { feed, onProgress ->
                val published = PublishedFile(
                    fileName = "ZallaVel-${feed.version}.msi",
                    url = feed.url, digest = feed.sha256, size = feed.size,
                )
                // Reuse an already staged installer while it is still signed by the publisher.
                downloads.existing(FOLDER_PREFIX, published)
                    ?.takeIf { installer.isSignedByPublisher(it) }
                    ?: downloads.fetchFile(
                        FOLDER_PREFIX,
                        published,
                        onProgress = onProgress,
                        // A download not signed by the publisher is rejected.
                        checkInstaller = { file ->
                            if (!installer.isSignedByPublisher(file)) {
                                throw StackFeedException(
                                    "ZallaVel ${feed.version} isn't signed by ${UpdateInstaller.PUBLISHER}, " +
                                            "so it was deleted and not installed.",
                                )
                            }
                        },
                    ) { }
            },
            install = { staged ->
                val ph = ProcessHandle.current()
                val currentExe =
                    ph.info().command().orElse(null)?.let { File(it) }
                        ?: throw IOException("this copy of ZallaVel can't find its own program file")
                installer.start(
                    msi = staged.installer,
                    sha256 = staged.feed.sha256,
                    from = "1.0.9",
                    to = staged.feed.version,
                    appExe = currentExe,
                    pid = ph.pid(),
                    windowVisible = windowVisible(),
                )
                quit()
            },
            isQuiet = isQuiet,
        )
    }

    /**
     * Downloads and parses the update feed, failing with an [IOException] when it can't.
     */
    private suspend fun fetchFeed(client: OkHttpClient): UpdateFeed = withContext(Dispatchers.IO) {
        // no-cache asks intermediaries not to serve a stale copy of latest.json.
        val request = Request.Builder()
            .url(UpdateFeed.feedUrl)
            .header("Cache-Control", "no-cache")
            .build()
        // use closes the response on every path, including the thrown errors.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("the update feed answered ${response.code}")
            val body = response.body.string()
            UpdateFeed.parse(body) ?: throw IOException("the update feed couldn't be read")
        }
    }
}
