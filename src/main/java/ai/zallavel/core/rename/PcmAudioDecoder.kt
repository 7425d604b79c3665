package ai.zallavel.core.rename

import java.io.File

/**
 * Decodes one audio track of a media file to raw PCM: 16 kHz, mono, signed 16-bit little-endian.
 * The desktop provides it (FFmpeg); without one, audio checks switch off.
 */
interface PcmAudioDecoder {
    /**
     * Decodes the [audioTrackIndex]-th audio track (counting audio tracks only) from [startSeconds]
     * for [durationSeconds] (whole track when null), at most [maxBytes] bytes.
     * Null when there is nothing decodable at that index.
     * @throws DecoderUnavailableException when the decoder itself can't run or failed.
     */
    suspend fun decode(
        file: File,
        audioTrackIndex: Int,
        startSeconds: Double?,
        durationSeconds: Double?,
        maxBytes: Int,
    ): ByteArray?

    companion object {
        /** Samples per second of the decoded PCM. */
        const val SAMPLE_RATE = 16_000

        /** Bytes per second of the decoded PCM (16-bit mono). */
        const val BYTES_PER_SECOND = SAMPLE_RATE * 2
    }
}

/** The decoder could not run, timed out, or failed without producing audio. */
class DecoderUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)
