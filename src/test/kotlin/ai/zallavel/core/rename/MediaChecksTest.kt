/*
 * Covers media inspection and rename statistics, using files and fakes built in the test. A
 * hand-built Matroska file feeds the track parser, the MP4 probe and the language detector. The
 * Probe and decoder fakes fix what the audio health check sees, so each verdict can be reached. A
 * statistics store is written, reloaded from the same memory store and then reset in stages.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.net.MemoryStore
import java.io.File
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class MediaChecksTest {

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** An EBML element: id, a one- or two-byte size, payload. */
    private fun el(id: ByteArray, vararg children: ByteArray): ByteArray {
        val payload = children.fold(ByteArray(0)) { acc, c -> acc + c }
        // Payloads under 127 bytes take one size byte with the 0x80 bit, so 3 becomes 0x83. Larger
        // payloads take two bytes with the 0x40 bit, so 200 becomes 0x40 0xC8, and this form holds
        // sizes below 16,384 only.
        val size = if (payload.size < 127) bytes(0x80 or payload.size) else bytes(0x40 or (payload.size shr 8), payload.size and 0xFF)
        return id + size + payload
    }

    @Test
    fun matroskaTracksAndDurationAreRead() {
        // The float payload 5,400,000 is expected back from durationSeconds as 5400.0.
        val info = el(bytes(0x15, 0x49, 0xA9, 0x66),
            el(bytes(0x2A, 0xD7, 0xB1), bytes(0x0F, 0x42, 0x40)),
            el(bytes(0x44, 0x89), ByteBuffer.allocate(4).putFloat(5_400_000f).array()))
        // Tracks 1 and 3 have no language element and are expected to read as "eng". The last
        // Track field counts audio tracks from 0 in file order and is null for video.
        val tracks = el(bytes(0x16, 0x54, 0xAE, 0x6B),
            el(bytes(0xAE), el(bytes(0xD7), bytes(1)), el(bytes(0x83), bytes(1)), el(bytes(0x86), "V_MPEG4/ISO/AVC".toByteArray())),
            el(bytes(0xAE), el(bytes(0xD7), bytes(2)), el(bytes(0x83), bytes(2)), el(bytes(0x86), "A_AAC".toByteArray()),
                el(bytes(0x22, 0xB5, 0x9C), "jpn".toByteArray())),
            el(bytes(0xAE), el(bytes(0xD7), bytes(3)), el(bytes(0x83), bytes(2)), el(bytes(0x86), "A_AC3".toByteArray())))
        val file = File.createTempFile("tracks", ".mkv").apply {
            writeBytes(el(bytes(0x1A, 0x45, 0xDF, 0xA3)) + el(bytes(0x18, 0x53, 0x80, 0x67), info, tracks))
            deleteOnExit()
        }
        assertEquals(
            listOf(
                MatroskaTrackParser.Track(1, 1, "V_MPEG4/ISO/AVC", "eng", null),
                MatroskaTrackParser.Track(2, 2, "A_AAC", "jpn", 0),
                MatroskaTrackParser.Track(3, 2, "A_AC3", "eng", 1),
            ),
            MatroskaTrackParser.parseTrackLanguages(file),
        )
        assertEquals(5400.0, MatroskaTrackParser.durationSeconds(file))
        assertEquals(2, Mp4AssetProbe().audioTrackCount(file))
        assertEquals(listOf("ja", "en"), runBlocking { AudioLanguageDetector.detect(file, null) })
    }

    private class Probe(val tracks: Int?, override val decoder: PcmAudioDecoder?) : MediaAssetProbe {
        override fun audioTrackCount(file: File) = tracks
        override fun durationSeconds(file: File): Double? = null
    }

    private fun decoder(answer: () -> ByteArray?) = object : PcmAudioDecoder {
        override suspend fun decode(file: File, audioTrackIndex: Int, startSeconds: Double?, durationSeconds: Double?, maxBytes: Int) = answer()
    }

    @Test
    fun audioVerdictsFollowWhatTheDecoderHears() = runBlocking {
        val f = File("any.mkv")
        val loud = bytes(0x00, 0x40, 0x00, 0xC0) // +16384, -16384
        // Both samples have magnitude 16,384, which is half of 32,768 and gives the expected 0.5.
        assertEquals(AudioHealthCheck.Verdict.Healthy(0.5), AudioHealthCheck.evaluate(f, Probe(1, decoder { loud })))
        assertIs<AudioHealthCheck.Verdict.Silent>(AudioHealthCheck.evaluate(f, Probe(1, decoder { ByteArray(64) })))
        assertEquals(AudioHealthCheck.Verdict.NoAudioTrack, AudioHealthCheck.evaluate(f, Probe(0, decoder { loud })))
        assertEquals(AudioHealthCheck.Verdict.Undecodable, AudioHealthCheck.evaluate(f, Probe(2, decoder { null })))
        // With nothing decoded, two tracks give Undecodable, but an unknown track count gives
        // NoAudioTrack.
        assertEquals(AudioHealthCheck.Verdict.NoAudioTrack, AudioHealthCheck.evaluate(f, Probe(null, decoder { null })))
        assertIs<AudioHealthCheck.Verdict.Inconclusive>(AudioHealthCheck.evaluate(f, Probe(1, null)))
        val failing = decoder { throw DecoderUnavailableException("ffmpeg missing") }
        // A decoder that throws DecoderUnavailableException gives Inconclusive carrying the
        // exception's message, just as having no decoder does.
        assertEquals(AudioHealthCheck.Verdict.Inconclusive("ffmpeg missing"), AudioHealthCheck.evaluate(f, Probe(1, failing)))
    }

    @Test
    fun statisticsCountPersistAndResetApart() {
        val store = MemoryStore()
        val stats = StatisticsStore(store)
        stats.recordRename("a.mkv", "Show - S01E01.mkv", MediaType.series, "Show", matchedAutomatically = true)
        stats.recordRename("b.mkv", "Show - S01E02.mkv", MediaType.series, "Show", matchedAutomatically = true)
        stats.recordRename("c.mkv", "Film (2020).mkv", MediaType.movie, "Film", matchedAutomatically = false)

        // A second store over the same memory store must see all three renames, so statistics and
        // history are persisted.
        val reloaded = StatisticsStore(store)
        val s = reloaded.statistics.value
        assertEquals(listOf(3, 1, 2, "Show", 2), listOf(s.totalFilesRenamed, s.totalMoviesRenamed, s.totalSeriesEpisodesRenamed, s.largestSeriesName, s.largestSeriesCount))
        // Two of the three renames were matched automatically: 2 / 3 × 100 = 66.67.
        assertEquals(200.0 / 3, s.accuracy, 1e-9)
        // 0.15 hours is nine minutes over three renames.
        assertEquals(0.15, s.estimatedTimeSavedHours, 1e-9)
        assertEquals("c.mkv", reloaded.renameHistory.value.first().originalFileName)

        reloaded.injectDemoData()
        assertEquals(3, reloaded.realStatistics.totalFilesRenamed)
        reloaded.clearDemoData()
        // Statistics drop to zero while the three history rows stay. Only reset clears the history
        // as well.
        reloaded.resetStatisticsOnly()
        assertEquals(0, reloaded.statistics.value.totalFilesRenamed)
        assertEquals(3, reloaded.renameHistory.value.size)
        reloaded.reset()
        assertEquals(0, reloaded.renameHistory.value.size)
    }
}
