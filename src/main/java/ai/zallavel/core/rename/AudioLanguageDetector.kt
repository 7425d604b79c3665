package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Finds the languages of a file's audio tracks: a Matroska track's language tag when it has a
 * real one, otherwise the language heard in a short sample of the track, named by the AI service.
 */
object AudioLanguageDetector {

    /**
     * One ISO 639-1 code (or the tag as stored, when it has none) per audio track whose language
     * could be told, in track order. A file that is not Matroska is sampled as one track.
     */
    suspend fun detect(file: File, openAI: OpenAIClient?, probe: MediaAssetProbe = MediaAssetProbe.shared): List<String> {
        val tracks = MatroskaTrackParser.parseTrackLanguages(file)?.filter { it.trackType == MatroskaTrackParser.AUDIO }
        if (tracks == null) return listOfNotNull(heard(file, null, openAI, probe))
        return tracks.mapNotNull { track ->
            normalize(track.language) ?: heard(file, track, openAI, probe)
        }.distinct()
    }

    /**
     * A 10-second WAV sample (16 kHz mono 16-bit) of [track] (the first audio track when null),
     * taken a third of the way into the file, in a temporary file the caller deletes. Null when
     * no decoder is installed or nothing could be decoded.
     */
    suspend fun extractWAVSample(
        file: File,
        track: MatroskaTrackParser.Track?,
        probe: MediaAssetProbe = MediaAssetProbe.shared,
    ): File? {
        val decoder = probe.decoder ?: return null
        val start = probe.durationSeconds(file)?.let { it / 3 }?.takeIf { it > SAMPLE_SECONDS } ?: 0.0
        val pcm = try {
            decoder.decode(file, track?.audioIndex ?: 0, start, SAMPLE_SECONDS, (SAMPLE_SECONDS * PcmAudioDecoder.BYTES_PER_SECOND).toInt())
        } catch (e: DecoderUnavailableException) {
            AppLogger.debug("No language sample from '${file.name}': ${e.message}")
            null
        } ?: return null
        return File.createTempFile("zallavel-language-", ".wav").apply { writeBytes(wav(pcm)) }
    }

    /**
     * The ISO 639-1 code of a stored language tag ("eng", "en-US", "ger" → "en", "en", "de");
     * null for "und", "mul", "zxx" or blank, which say nothing.
     */
    fun normalize(tag: String): String? {
        val code = tag.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
        if (code.isEmpty() || code in UNDETERMINED) return null
        if (code.length == 2) return code
        return BIBLIOGRAPHIC[code] ?: ISO3_TO_ISO1[code] ?: code
    }

    private suspend fun heard(file: File, track: MatroskaTrackParser.Track?, openAI: OpenAIClient?, probe: MediaAssetProbe): String? {
        if (openAI == null) return null
        val sample = extractWAVSample(file, track, probe) ?: return null
        return try {
            openAI.detectAudioLanguage(sample.readBytes())?.let(::normalize)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("Audio language of '${file.name}' could not be detected: ${e.message}")
            null
        } finally {
            sample.delete()
        }
    }

    /** A canonical 44-byte RIFF header in front of 16 kHz mono 16-bit [pcm]. */
    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        putInt(PcmAudioDecoder.SAMPLE_RATE); putInt(PcmAudioDecoder.BYTES_PER_SECOND); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()

    private const val SAMPLE_SECONDS = 10.0
    private val UNDETERMINED = setOf("und", "mul", "zxx", "mis")
    private val ISO3_TO_ISO1: Map<String, String> =
        Locale.getISOLanguages().associateBy { runCatching { Locale(it).isO3Language }.getOrDefault(it) }
    /** ISO 639-2/B codes that differ from the terminology codes Java knows. */
    private val BIBLIOGRAPHIC = mapOf(
        "ger" to "de", "fre" to "fr", "dut" to "nl", "chi" to "zh", "cze" to "cs", "gre" to "el", "per" to "fa",
        "rum" to "ro", "slo" to "sk", "alb" to "sq", "arm" to "hy", "baq" to "eu", "bur" to "my", "geo" to "ka",
        "ice" to "is", "mac" to "mk", "may" to "ms", "tib" to "bo", "wel" to "cy",
    )
}
