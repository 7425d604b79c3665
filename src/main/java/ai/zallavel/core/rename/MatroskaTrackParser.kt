package ai.zallavel.core.rename

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads the track list and running time of a Matroska (.mkv) or WebM file from its EBML header
 * elements, without touching the media clusters.
 */
object MatroskaTrackParser {
    /** Matroska track type of an audio track (1 is video, 17 subtitles). */
    const val AUDIO = 2

    /**
     * One track.
     * @param language its tag as stored: the BCP 47 tag when present, else the ISO 639-2 code
     *   ("eng" when the file leaves it out, as Matroska specifies); "und" when undetermined.
     * @param audioIndex its position among the audio tracks (what a decoder's track index
     *   counts); null for other tracks.
     */
    data class Track(
        val number: Int,
        val trackType: Int,
        val codecID: String,
        val language: String,
        val audioIndex: Int?,
    )

    /** The file's tracks in file order; null when it is not Matroska or can't be read. */
    fun parseTrackLanguages(file: File): List<Track>? = read(file)?.tracks

    /** The running time in seconds; null when unknown. */
    fun durationSeconds(file: File): Double? = read(file)?.durationSeconds

    /** Whether [file] starts with the EBML magic number. */
    fun isMatroska(file: File): Boolean = runCatching {
        RandomAccessFile(file, "r").use { it.length() >= 4 && it.readInt() == EBML }
    }.getOrDefault(false)

    private class Header(val tracks: List<Track>?, val durationSeconds: Double?)

    private fun read(file: File): Header? = runCatching {
        RandomAccessFile(file, "r").use { raf ->
            val reader = Reader(raf)
            if (reader.id() != EBML.toLong()) return null
            reader.skip(reader.size() ?: return null)
            if (reader.id() != SEGMENT) return null
            val segmentSize = reader.size()
            val segmentEnd = segmentSize?.let { raf.filePointer + it } ?: raf.length()
            var tracks: List<Track>? = null
            var duration: Double? = null
            // Info and Tracks stand before the clusters; the walk stops at the first cluster.
            while (raf.filePointer < segmentEnd && (tracks == null || duration == null)) {
                val id = reader.id() ?: break
                val size = reader.size() ?: break
                when (id) {
                    TRACKS -> tracks = parseTracks(reader.bytes(size) ?: break)
                    INFO -> duration = parseDuration(reader.bytes(size) ?: break)
                    CLUSTER -> break
                    else -> reader.skip(size)
                }
            }
            Header(tracks, duration)
        }
    }.getOrNull()

    private fun parseTracks(data: ByteArray): List<Track> {
        val tracks = mutableListOf<Track>()
        var audio = 0
        for ((id, entry) in elements(data, 0, data.size)) {
            if (id != TRACK_ENTRY) continue
            var number = 0
            var type = 0
            var codec = ""
            var language = "eng"
            var bcp47: String? = null
            for ((childId, range) in elements(data, entry.first, entry.last + 1)) {
                when (childId) {
                    TRACK_NUMBER -> number = uint(data, range).toInt()
                    TRACK_TYPE -> type = uint(data, range).toInt()
                    CODEC_ID -> codec = text(data, range)
                    LANGUAGE -> language = text(data, range)
                    LANGUAGE_BCP47 -> bcp47 = text(data, range)
                }
            }
            tracks += Track(number, type, codec, bcp47 ?: language, if (type == AUDIO) audio++ else null)
        }
        return tracks
    }

    private fun parseDuration(data: ByteArray): Double? {
        var scale = DEFAULT_TIMECODE_SCALE
        var duration: Double? = null
        for ((id, range) in elements(data, 0, data.size)) {
            when (id) {
                TIMECODE_SCALE -> scale = uint(data, range)
                DURATION -> duration = when (range.last - range.first + 1) {
                    4 -> java.lang.Float.intBitsToFloat(uint(data, range).toInt()).toDouble()
                    8 -> java.lang.Double.longBitsToDouble(uint(data, range))
                    else -> null
                }
            }
        }
        return duration?.let { it * scale / 1e9 }
    }

    /** The child elements in [from, to) as (id, content range). */
    private fun elements(data: ByteArray, from: Int, to: Int): List<Pair<Long, IntRange>> {
        val out = mutableListOf<Pair<Long, IntRange>>()
        var pos = from
        while (pos < to) {
            val (id, idLength) = vint(data, pos, keepMarker = true) ?: break
            val (size, sizeLength) = vint(data, pos + idLength, keepMarker = false) ?: break
            val start = pos + idLength + sizeLength
            val end = start + size
            if (size < 0 || end > to) break
            out += id to (start until end.toInt())
            pos = end.toInt()
        }
        return out
    }

    private fun vint(data: ByteArray, at: Int, keepMarker: Boolean): Pair<Long, Int>? {
        if (at >= data.size) return null
        val first = data[at].toInt() and 0xFF
        val length = Integer.numberOfLeadingZeros(first) - 23
        if (first == 0 || length > 8 || at + length > data.size) return null
        var value = (if (keepMarker) first else first and (0xFF shr length)).toLong()
        for (i in 1 until length) value = (value shl 8) or (data[at + i].toLong() and 0xFF)
        return value to length
    }

    private fun uint(data: ByteArray, range: IntRange): Long = range.fold(0L) { acc, i -> (acc shl 8) or (data[i].toLong() and 0xFF) }

    private fun text(data: ByteArray, range: IntRange): String =
        String(data, range.first, range.last - range.first + 1, Charsets.UTF_8).trimEnd('\u0000')

    /** Reads element headers straight from the file. */
    private class Reader(private val raf: RandomAccessFile) {
        fun id(): Long? = read(keepMarker = true)

        /** Null for the "unknown size" value (all data bits set). */
        fun size(): Long? {
            val start = raf.filePointer
            val value = read(keepMarker = false) ?: return null
            val length = (raf.filePointer - start).toInt()
            return if (value == (1L shl (7 * length)) - 1) null else value
        }

        fun skip(size: Long) = raf.seek(raf.filePointer + size)

        fun bytes(size: Long): ByteArray? =
            if (size > MAX_ELEMENT_BYTES) null else ByteArray(size.toInt()).also { raf.readFully(it) }

        private fun read(keepMarker: Boolean): Long? {
            if (raf.filePointer >= raf.length()) return null
            val first = raf.readUnsignedByte()
            val length = Integer.numberOfLeadingZeros(first) - 23
            if (first == 0 || length > 8) return null
            var value = (if (keepMarker) first else first and (0xFF shr length)).toLong()
            repeat(length - 1) { value = (value shl 8) or raf.readUnsignedByte().toLong() }
            return value
        }
    }

    private const val EBML = 0x1A45DFA3
    private const val SEGMENT = 0x18538067L
    private const val INFO = 0x1549A966L
    private const val TRACKS = 0x1654AE6BL
    private const val CLUSTER = 0x1F43B675L
    private const val TRACK_ENTRY = 0xAEL
    private const val TRACK_NUMBER = 0xD7L
    private const val TRACK_TYPE = 0x83L
    private const val CODEC_ID = 0x86L
    private const val LANGUAGE = 0x22B59CL
    private const val LANGUAGE_BCP47 = 0x22B59DL
    private const val TIMECODE_SCALE = 0x2AD7B1L
    private const val DURATION = 0x4489L
    private const val DEFAULT_TIMECODE_SCALE = 1_000_000L

    /** Tracks and Info elements larger than this are not read. */
    private const val MAX_ELEMENT_BYTES = 16L * 1024 * 1024
}
