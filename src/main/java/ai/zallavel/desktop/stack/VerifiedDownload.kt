package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads one installer and proves it arrived intact before anything is
 * allowed to open it.
 *
 * Every download is checked for its published size and digest. When a release
 * publishes a detached OpenPGP signature beside its installer, it is fetched
 * too and [InstallerSignature] must verify it before the installer is kept.
 *
 * A download that stalls is retried rather than restarted: progress is kept in
 * a `.part` file and the next attempt asks only for the bytes it is missing.
 * Up to [ATTEMPTS] tries are made, with a pause before each retry.
 */
internal class VerifiedDownload(
    private val client: OkHttpClient,
    private val root: File,
    private val pause: (Int, Long?) -> Long = Companion::pauseBefore,
) {
    // A copy of [client] with longer timeouts for installer-sized transfers,
    // leaving [client] itself unchanged.
    private val downloadClient: OkHttpClient =
        client
            .newBuilder()
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

    /**
     * Downloads [release]'s installer and, when one is published, its
     * signature, and returns the installer, or throws once [ATTEMPTS] tries
     * have all failed. Reports (bytes received, bytes expected) as it goes.
     */
    suspend fun fetch(
        release: StackRelease,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): File =
        fetchFile(
            prefix = release.service.name.lowercase(Locale.ROOT) + "-",
            file = release.file,
            onProgress = onProgress,
        ) { part ->
            val signatureUrl = release.signatureUrl
            if (signatureUrl != null) {
                // The signature is saved in the staging folder, so it is deleted along with it. It
                // is verified against the part file before the move, so a failed check never
                // produces a file with the installer's name.
                val signature = File(part.parentFile, "${release.fileName}.asc")
                // Size is not fixed here, so MAX_SIGNATURE_BYTES is only a ceiling and no progress
                // is reported.
                stream(signatureUrl, signature, MAX_SIGNATURE_BYTES, { _, _ -> }, exactSize = false)
                if (!InstallerSignature.verifies(part, signature.readBytes())) {
                    throw StackFeedException("${release.fileName} isn't signed by qBittorrent's maintainer, so it was deleted and not installed.")
                }
            }
        }

    /**
     * Deletes any earlier staging folders under [root] for [prefix], then
     * downloads into a fresh one: exact-size check, digest check, [checkPart]
     * on the `.part` file, an atomic move to its final name and [checkInstaller]
     * on the result. Returns the installer's file; on any failure its staging
     * folder is deleted and the exception rethrown.
     */
    suspend fun fetchFile(
        prefix: String,
        file: PublishedFile,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        checkInstaller: (File) -> Unit = {},
        checkPart: suspend (File) -> Unit,
    ): File =
        withContext(Dispatchers.IO) {
            root.mkdirs()
            // Every staging folder for this prefix is deleted, including any that [existing] could
            // have reused. Matching is by name prefix only.
            root.listFiles { dir -> dir.isDirectory && dir.name.startsWith(prefix) }
                ?.forEach { it.deleteRecursively() }
            // The folder name starts with [prefix], so later cleanup and [existing] find it.
            val folder = Files.createTempDirectory(root.toPath(), prefix).toFile()
            try {
                val part = File(folder, "${file.fileName}.part")
                val digest = stream(file.url, part, file.size, onProgress, algorithm = file.digestAlgorithm)
                // The length is read from disk rather than taken from the streamed count.
                checkDownloaded(file, part.length(), digest)
                checkPart(part)
                val installer = File(folder, file.fileName)
                // The final name appears only after every check on the part file has passed.
                // [existing] looks only for that name, so it never picks up an unchecked file.
                Files.move(part.toPath(), installer.toPath(), StandardCopyOption.ATOMIC_MOVE)
                checkInstaller(installer)
                installer
            } catch (error: Throwable) {
                folder.deleteRecursively()
                throw error
            }
        }

    /**
     * Returns a download of exactly [published] that is already sitting on disk
     * and still checks out — right length, right digest — or null when there is
     * none.
     *
     * Every staging folder under [root] for [prefix] is searched for a file
     * named `published.fileName`.
     */
    suspend fun existing(
        prefix: String,
        published: PublishedFile,
    ): File? =
        withContext(Dispatchers.IO) {
            root
                .listFiles { dir -> dir.isDirectory && dir.name.startsWith(prefix) }
                .orEmpty()
                .map { File(it, published.fileName) }
                .firstOrNull { candidate ->
                    candidate.isFile &&
                        runCatching {
                            // Inside runCatching, an unknown algorithm, a read error or a mismatch
                            // all just mean this candidate is skipped.
                            val digest = MessageDigest.getInstance(published.digestAlgorithm)
                            candidate.inputStream().use { input ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    digest.update(buffer, 0, read)
                                }
                            }
                            checkDownloaded(
                                published,
                                candidate.length(),
                                digest.digest().joinToString("") { "%02x".format(it) },
                            )
                        }.isSuccess
                }
        }

    /** Streams [url] into [into], returning its hex digest in [algorithm]. */
    private suspend fun stream(
        url: String,
        into: File,
        limit: Long,
        onProgress: (Long, Long) -> Unit,
        exactSize: Boolean = true,
        algorithm: String = "SHA-256",
    ): String {
        val digest = MessageDigest.getInstance(algorithm)
        var received = 0L
        var attempt = 1

        while (true) {
            try {
                streamFrom(url, into, received, limit, digest, onProgress, exactSize)
                return digest.digest().joinToString("") { "%02x".format(it) }
            } catch (failed: StackFeedException) {
                throw failed
            } catch (failed: SaveFailed) {
                AppLogger.error("[StackSetup] ${into.name}: saving failed: ${failed.cause.describe()}")
                // The user sees the installer name without the staging suffix.
                val what = into.name.removeSuffix(".part")
                val why = failed.cause?.message ?: "write refused"
                throw StackFeedException("$what couldn't be saved on this PC ($why).", failed.cause)
            } catch (failed: IOException) {
                // The next attempt resumes from what is actually on disk, not from a running
                // count.
                received = if (into.exists()) into.length() else 0L

                // Log why this attempt stopped and where, so a report says which
                // failure was retried rather than only that one happened.
                AppLogger.warning("[StackSetup] ${into.name}: try $attempt of $ATTEMPTS stopped at $received bytes: ${failed.describe()}")

                // With seven attempts there are at most six pauses before giving up.
                if (attempt >= ATTEMPTS) {
                    val reason =
                        if (failed is ServerBusy) {
                            "The site this program comes from isn't answering right now. Try again in a few minutes."
                        } else {
                            "Check your internet connection, then try again."
                        }
                    throw StackFeedException(reason, failed)
                }
                // Any `Retry-After` the site sent is handed to [pause] along with
                // the number of the next attempt.
                val wait = (failed as? ServerBusy)?.retryAfterSeconds
                // The first retry is attempt 2, so it waits 2 seconds by default.
                delay(pause(attempt + 1, wait))
                attempt += 1
            }
        }
    }

    /**
     * Fetches [url] from byte [from]. When the server resumes at [from], the
     * bytes are appended to [into] and [digest] carries on; otherwise [into] is
     * started over and [digest] reset. Returns the number of bytes now in
     * [into]. A retryable HTTP answer throws [ServerBusy]; a failed open or
     * write throws [SaveFailed].
     */
    private suspend fun streamFrom(
        url: String,
        into: File,
        from: Long,
        limit: Long,
        digest: MessageDigest,
        onProgress: (Long, Long) -> Unit,
        exactSize: Boolean,
    ): Long {
        val request =
            Request
                .Builder()
                .url(url)
                .header("User-Agent", "ZallaVel-Windows-Setup")
                .apply { if (from > 0) header("Range", "bytes=$from-") }
                .build()
        return downloadClient.newCall(request).execute().use { response ->
            if (response.code in RETRYABLE_CODES || response.code >= HTTP_SERVER_ERROR) {
                // ServerBusy is an IOException, so it takes the retry path in [stream].
                // Retry-After is read only as whole seconds; any other form becomes null and falls
                // back to the normal schedule.
                throw ServerBusy(response.code, response.header("Retry-After")?.trim()?.toLongOrNull())
            }
            if (!response.isSuccessful) {
                AppLogger.warning("[StackSetup] ${into.name}: the host answered HTTP ${response.code}")
                throw StackFeedException("The site this program comes from turned the request away. Try again later.")
            }

            // A server that ignores Range answers 200 with the whole body. Appending that to the
            // partial file would duplicate bytes, so resuming requires a 206 whose Content-Range
            // starts at exactly [from].
            val resumed =
                from > 0 &&
                    response.code == HTTP_PARTIAL &&
                    response.header("Content-Range")?.startsWith("bytes $from-") == true
            var received = if (resumed) from else 0L
            if (!resumed) {
                digest.reset()
            }

            val output =
                try {
                    FileOutputStream(into, resumed)
                } catch (open: IOException) {
                    throw SaveFailed(open)
                }
            output.use { out ->
                response.body.byteStream().use { input ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        // A blocking read does not notice cancellation, so it is checked between
                        // reads.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        // The size limit is checked before writing, so a body longer than
                        // published never reaches disk. StackFeedException is not retried, so an
                        // oversized answer ends the download at once.
                        if (received + n > limit) {
                            throw StackFeedException("${into.name} is larger than published.")
                        }
                        try {
                            out.write(buffer, 0, n)
                        } catch (write: IOException) {
                            throw SaveFailed(write)
                        }
                        // The digest is updated only after the write succeeds, so it always covers
                        // exactly the bytes in [into]. That is why a retry can resume from
                        // into.length() with the same digest.
                        digest.update(buffer, 0, n)
                        received += n
                        if (exactSize) onProgress(received, limit)
                    }
                }
            }
            received
        }
    }

    companion object {
        const val ATTEMPTS = 7
        private const val BUFFER_BYTES = 64 * 1024
        private const val RETRY_PAUSE_MILLIS = 2_000L
        private const val MAX_RETRY_PAUSE_MILLIS = 30_000L

        // Upper bound on an honored `Retry-After`, so a large value cannot stall
        // the retry indefinitely.
        private const val MAX_RETRY_AFTER_SECONDS = 60L
        private const val READ_TIMEOUT_SECONDS = 60L
        private const val CONNECT_TIMEOUT_SECONDS = 20L
        private const val HTTP_PARTIAL = 206
        private const val HTTP_SERVER_ERROR = 500

        // Retried together with every 5xx. Other refusals such as 403 are not
        // retried, since asking again cannot change them.
        private val RETRYABLE_CODES = setOf(408, 429)

        /** A signature is a few kilobytes; anything large is not one. */
        private const val MAX_SIGNATURE_BYTES = 64L * 1024

        /**
         * How long to stand still before attempt number [attempt] (counting the
         * first try as 1).
         *
         * A `Retry-After` the site sent ([retryAfterSeconds]) takes precedence
         * over the exponential schedule — it is the site telling us when to come
         * back, so it is honored (capped) instead of the self-scheduled backoff.
         */
        fun pauseBefore(
            attempt: Int,
            retryAfterSeconds: Long? = null,
        ): Long {
            // Retry-After of 120 gives 60000 ms. Zero or a negative value falls through to the
            // schedule.
            if (retryAfterSeconds != null && retryAfterSeconds > 0) {
                return retryAfterSeconds.coerceAtMost(MAX_RETRY_AFTER_SECONDS) * 1_000L
            }
            // Example: attempt 2 waits 2000 ms, 3 waits 4000, 4 waits 8000, 5 waits 16000, and 6
            // and 7 are capped at 30000. Clamping the shift keeps it within range for any attempt
            // number.
            val doublings = (attempt - 2).coerceIn(0, 10)
            return (RETRY_PAUSE_MILLIS shl doublings).coerceAtMost(MAX_RETRY_PAUSE_MILLIS)
        }

        /**
         * The cause chain, up to four deep, rendered for the log as
         * `Type: message` entries joined by ` <- `.
         */
        fun Throwable?.describe(): String =
            generateSequence(this) { it.cause }
                .take(4)
                .joinToString(separator = " <- ") { "${it.javaClass.simpleName}: ${it.message}" }

        /**
         * Confirms the on-disk bytes themselves are exactly [file]: same length
         * and same digest.
         */
        fun checkDownloaded(
            file: PublishedFile,
            size: Long,
            digest: String,
        ) {
            // A size mismatch is reported ahead of a digest mismatch.
            if (size != file.size) {
                throw StackFeedException("${file.fileName} came down at the wrong size, so it was deleted and not installed.")
            }
            if (!digest.equals(file.digest, ignoreCase = true)) {
                throw StackFeedException("${file.fileName} doesn't match its published checksum, so it was deleted and not installed.")
            }
        }
    }

    /**
     * An ordinary refusal to save — full disk, denied write, vanished
     * folder. Unlike a transport failure it is not retried.
     */
    private class SaveFailed(
        cause: IOException,
    ) : Exception(cause)

    /** The site answered, but asked us to come back later. */
    private class ServerBusy(
        val code: Int,
        val retryAfterSeconds: Long?,
    ) : IOException("HTTP $code")
}
