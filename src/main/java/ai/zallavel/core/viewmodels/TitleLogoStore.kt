package ai.zallavel.core.viewmodels

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/** A title's logo, trimmed to its glyphs, as PNG; [aspectRatio] is width over height. */
class TitleLogo(val pngBytes: ByteArray, val aspectRatio: Double)

/** Turns downloaded logo bytes into a [TitleLogo] (decode, trim, re-encode); null when they aren't an image. */
interface TitleLogoDecoder {
    fun make(bytes: ByteArray): TitleLogo?
}

/** A Plex server the app can read from: its base URL and an access token. */
data class PlexServerRef(val serverBase: String, val token: String)

/** Where Plex clear logos come from: the library's rating keys and its server. */
interface PlexClearLogoSource {
    /** The Plex rating key of the title with [tmdbId]; null when it isn't in the library. */
    fun ratingKey(tmdbId: Int): String?

    suspend fun ensureServerResolved(): PlexServerRef?
}

/**
 * Title logos kept as trimmed PNGs in [directory], one per title key, made by [decoder] from
 * images fetched with [http].
 */
class TitleLogoStore(
    private val directory: File,
    private val decoder: TitleLogoDecoder,
    private val http: OkHttpClient,
) {
    /** The logo kept under [key]; null when none is. */
    suspend fun cached(key: String): TitleLogo? = withContext(Dispatchers.IO) {
        val bytes = runCatching { File(directory, "$key.png").readBytes() }.getOrNull() ?: return@withContext null
        pngAspectRatio(bytes)?.let { TitleLogo(bytes, it) }
    }

    /** Fetches the image at [url] with [client], makes it a logo and keeps it under [key]; null when that fails. */
    suspend fun fetch(key: String, url: String, client: OkHttpClient = http): TitleLogo? = withContext(Dispatchers.IO) {
        val bytes = try {
            client.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body.bytes() else null }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return@withContext null
        val logo = decoder.make(bytes) ?: return@withContext null
        runCatching {
            directory.mkdirs()
            val partial = File(directory, "$key.png.part")
            partial.writeBytes(logo.pngBytes)
            partial.renameTo(File(directory, "$key.png"))
        }
        logo
    }

    /** Width over height from a PNG's header; null when [png] isn't one. */
    private fun pngAspectRatio(png: ByteArray): Double? {
        if (png.size < PNG_HEADER_SIZE || png[1] != 'P'.code.toByte()) return null
        fun int(at: Int) = (0 until 4).fold(0) { value, i -> (value shl 8) or (png[at + i].toInt() and 0xFF) }
        val width = int(PNG_WIDTH_AT)
        val height = int(PNG_WIDTH_AT + 4)
        return if (width > 0 && height > 0) width.toDouble() / height else null
    }

    private companion object {
        const val PNG_HEADER_SIZE = 24
        const val PNG_WIDTH_AT = 16
    }
}
