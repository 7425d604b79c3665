package ai.zallavel.core.rename

import java.io.File
import kotlin.math.abs
import kotlin.math.max

/**
 * Checks that a file's first audio track can be decoded and is not silent, by decoding a few short
 * windows spread over the file. A release with no usable audio is a bad release: it is trashed and
 * grabbed again.
 */
object AudioHealthCheck {

    sealed class Verdict {
        /** [peak] is the loudest sample heard, 0..1 of full scale. */
        data class Healthy(val peak: Double) : Verdict()
        data object NoAudioTrack : Verdict()
        data object Undecodable : Verdict()
        data class Silent(val peak: Double) : Verdict()
        /** The check could not be made (no decoder, or the decoder failed). */
        data class Inconclusive(val reason: String) : Verdict()

        val isBadRelease: Boolean get() = this is NoAudioTrack || this is Undecodable || this is Silent

        /** One line for logs. */
        val summary: String
            get() = when (this) {
                is Healthy -> "peak %.4f".format(peak)
                NoAudioTrack -> "no audio track"
                Undecodable -> "the audio could not be decoded"
                is Silent -> "silent (peak %.5f)".format(peak)
                is Inconclusive -> reason
            }
    }

    suspend fun evaluate(file: File, probe: MediaAssetProbe = MediaAssetProbe.shared): Verdict {
        val decoder = probe.decoder ?: return Verdict.Inconclusive("no audio decoder is installed")
        val tracks = probe.audioTrackCount(file)
        if (tracks == 0) return Verdict.NoAudioTrack
        val duration = probe.durationSeconds(file)
        // Windows at a quarter, half and three quarters of the file; from the start when the
        // running time is unknown or too short to spread them.
        val starts = if (duration != null && duration > WINDOW_SECONDS * 4) {
            listOf(0.25, 0.5, 0.75).map { duration * it }
        } else {
            listOf(0.0)
        }
        var peak = -1.0
        for (start in starts) {
            val pcm = try {
                decoder.decode(file, 0, start, WINDOW_SECONDS, (WINDOW_SECONDS * PcmAudioDecoder.BYTES_PER_SECOND).toInt())
            } catch (e: DecoderUnavailableException) {
                return Verdict.Inconclusive(e.message ?: "the audio decoder failed")
            } ?: continue
            peak = max(peak, peakOf(pcm))
        }
        return when {
            // Nothing decoded anywhere: with tracks known to exist the audio is broken; in a
            // container the probe can't read, there is no audio to decode.
            peak < 0 -> if (tracks == null) Verdict.NoAudioTrack else Verdict.Undecodable
            peak < SILENCE_PEAK -> Verdict.Silent(peak)
            else -> Verdict.Healthy(peak)
        }
    }

    /** The loudest 16-bit little-endian sample of [pcm], 0..1 of full scale. */
    fun peakOf(pcm: ByteArray): Double {
        var loudest = 0
        var i = 0
        while (i + 1 < pcm.size) {
            val sample = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toInt()
            loudest = max(loudest, abs(sample))
            i += 2
        }
        return loudest / 32768.0
    }

    private const val WINDOW_SECONDS = 10.0

    /** About -60 dBFS: quieter than this everywhere is silence. */
    private const val SILENCE_PEAK = 0.001
}
