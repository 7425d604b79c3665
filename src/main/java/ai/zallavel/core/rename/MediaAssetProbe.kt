package ai.zallavel.core.rename

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads what the renamer needs to know about a media file's contents without playing it: how many
 * audio tracks it has, how long it runs, and (through [decoder]) what its audio sounds like.
 */
interface MediaAssetProbe {
    /** Null when no decoder is installed; audio checks are then inconclusive. */
    val decoder: PcmAudioDecoder?

    /** Audio tracks in the file; null when its container can't be read. */
    fun audioTrackCount(file: File): Int?

    /** Running time in seconds; null when unknown. */
    fun durationSeconds(file: File): Double?

    companion object {
        /** The probe the app uses; the desktop installs one with its decoder at start. */
        @Volatile
        var shared: MediaAssetProbe = Mp4AssetProbe()
    }
}

/**
 * Probe for the containers media comes in: MP4/MOV (ISO boxes: `moov/mvhd` for the duration,
 * `moov/trak/mdia/hdlr` of type `soun` for audio tracks) and Matroska/WebM (through
 * [MatroskaTrackParser]). Other containers give null.
 */
class Mp4AssetProbe(override val decoder: PcmAudioDecoder? = null) : MediaAssetProbe {

    override fun audioTrackCount(file: File): Int? = when {
        MatroskaTrackParser.isMatroska(file) -> MatroskaTrackParser.parseTrackLanguages(file)?.count { it.trackType == MatroskaTrackParser.AUDIO }
        else -> readMovie(file)?.let { moov -> children(moov, 0, moov.size).count { it.type == "trak" && isAudioTrack(moov, it) } }
    }

    override fun durationSeconds(file: File): Double? = when {
        MatroskaTrackParser.isMatroska(file) -> MatroskaTrackParser.durationSeconds(file)
        else -> readMovie(file)?.let { moov -> children(moov, 0, moov.size).firstOrNull { it.type == "mvhd" }?.let { mvhdSeconds(moov, it) } }
    }

    private class Box(val type: String, val start: Int, val end: Int)

    /** The `moov` box's content, read whole; null when the file has none or is not ISO media. */
    private fun readMovie(file: File): ByteArray? = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            var pos = 0L
            val header = ByteArray(16)
            while (pos + 8 <= raf.length()) {
                raf.seek(pos)
                raf.readFully(header, 0, 8)
                var size = u32(header, 0)
                val type = String(header, 4, 4, Charsets.ISO_8859_1)
                var headerSize = 8
                if (size == 1L) {
                    raf.readFully(header, 8, 8)
                    size = u64(header, 8)
                    headerSize = 16
                } else if (size == 0L) {
                    size = raf.length() - pos
                }
                if (size < headerSize) return null
                if (type == "moov") {
                    val length = size - headerSize
                    if (length > MAX_MOOV_BYTES) return null
                    return ByteArray(length.toInt()).also { raf.readFully(it) }
                }
                if (pos == 0L && type != "ftyp" && type != "wide" && type != "free" && type != "mdat") return null
                pos += size
            }
            null
        }
    }.getOrNull()

    private fun children(data: ByteArray, from: Int, to: Int): List<Box> {
        val boxes = mutableListOf<Box>()
        var pos = from
        while (pos + 8 <= to) {
            val size = u32(data, pos).toInt()
            if (size < 8 || pos + size > to) break
            boxes += Box(String(data, pos + 4, 4, Charsets.ISO_8859_1), pos + 8, pos + size)
            pos += size
        }
        return boxes
    }

    private fun isAudioTrack(data: ByteArray, trak: Box): Boolean {
        val mdia = children(data, trak.start, trak.end).firstOrNull { it.type == "mdia" } ?: return false
        val hdlr = children(data, mdia.start, mdia.end).firstOrNull { it.type == "hdlr" } ?: return false
        // version/flags (4), pre_defined (4), then the handler type.
        return hdlr.end - hdlr.start >= 12 && String(data, hdlr.start + 8, 4, Charsets.ISO_8859_1) == "soun"
    }

    private fun mvhdSeconds(data: ByteArray, mvhd: Box): Double? {
        val version = data[mvhd.start].toInt()
        val (timescale, duration) = if (version == 1) {
            if (mvhd.end - mvhd.start < 32) return null
            u32(data, mvhd.start + 20) to u64(data, mvhd.start + 24)
        } else {
            if (mvhd.end - mvhd.start < 20) return null
            u32(data, mvhd.start + 12) to u32(data, mvhd.start + 16)
        }
        return if (timescale > 0) duration.toDouble() / timescale else null
    }

    private fun u32(b: ByteArray, at: Int): Long =
        ((b[at].toLong() and 0xFF) shl 24) or ((b[at + 1].toLong() and 0xFF) shl 16) or
            ((b[at + 2].toLong() and 0xFF) shl 8) or (b[at + 3].toLong() and 0xFF)

    private fun u64(b: ByteArray, at: Int): Long = (u32(b, at) shl 32) or u32(b, at + 4)

    private companion object {
        /** A `moov` larger than this is not read (real ones are a few MB at most). */
        const val MAX_MOOV_BYTES = 64L * 1024 * 1024
    }
}
