package ai.zallavel.core.tmdb

import ai.zallavel.core.net.orgoSetting
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest

/** TMDB's image host, before `/<size><path>`; `ORGO_TMDB_IMAGE_BASE_URL` points a run elsewhere. */
val tmdbImageBase: String get() = (orgoSetting("ORGO_TMDB_IMAGE_BASE_URL") ?: "https://image.tmdb.org/t/p").trimEnd('/')

/**
 * Image bytes (posters, stills, profiles) by URL: kept under [cacheRoot], one file per URL, and
 * fetched with [httpClient] on a miss.
 */
class TMDBImageCache(private val cacheRoot: File, private val httpClient: OkHttpClient) {

    /** The image at [url]; null when it can't be fetched. */
    suspend fun image(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = File(cacheRoot, key(url))
        if (file.isFile) return@withContext file.readBytes()
        val bytes = try {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body.bytes() else null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return@withContext null
        runCatching {
            cacheRoot.mkdirs()
            val partial = File(cacheRoot, file.name + ".part")
            partial.writeBytes(bytes)
            partial.renameTo(file)
        }
        bytes
    }

    /** Deletes every cached image (Settings › Troubleshooting). */
    suspend fun clearCache() = withContext(Dispatchers.IO) {
        cacheRoot.listFiles()?.forEach { it.delete() }
        Unit
    }

    private fun key(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
