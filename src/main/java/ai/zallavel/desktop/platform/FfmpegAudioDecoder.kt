package ai.zallavel.desktop.platform

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.DecoderUnavailableException
import ai.zallavel.core.rename.MediaAssetProbe
import ai.zallavel.core.rename.Mp4AssetProbe
import ai.zallavel.core.rename.PcmAudioDecoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decodes an audio track to PCM by running the bundled FFmpeg binary.
 *
 * FFmpeg resamples to 16 kHz mono `s16le` and the bytes stream over stdout, never
 * touching disk. The decode is capped at [maxBytes]; a decode that stops because the
 * cap was reached is a success, whatever the exit code.
 *
 * Every process wait is bounded: a watchdog kills FFmpeg after [TIMEOUT_SECONDS] and
 * the stderr reader is joined for at most [STDERR_JOIN_MILLIS].
 */
class FfmpegAudioDecoder(private val executable: File) : PcmAudioDecoder {

    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    override suspend fun decode(
        file: File,
        audioTrackIndex: Int,
        startSeconds: Double?,
        durationSeconds: Double?,
        maxBytes: Int,
    ): ByteArray? {
        // A negative index is decoded as track 0 and is never retried.
        val primary = run(file, audioTrackIndex.coerceAtLeast(0), startSeconds, durationSeconds, maxBytes)
        // Nothing decoded at a nonzero track index: retry once with the first audio track.
        if (primary == null && audioTrackIndex > 0) return run(file, 0, startSeconds, durationSeconds, maxBytes)
        return primary
    }

    /**
     * `null` = nothing decodable at that index;
     * [DecoderUnavailableException] = FFmpeg could not run, timed out, or failed
     * without producing any audio.
     */
    private suspend fun run(
        file: File,
        audioTrackIndex: Int,
        startSeconds: Double?,
        durationSeconds: Double?,
        maxBytes: Int,
    ): ByteArray? = withContext(Dispatchers.IO) {
        if (!executable.isFile) {
            throw DecoderUnavailableException("the bundled FFmpeg is missing (${executable.path})")
        }
        val command = buildList {
            add(executable.path)
            addAll(listOf("-nostdin", "-hide_banner", "-loglevel", "error"))
            // Seek only for a positive offset.
            if (startSeconds != null && startSeconds > 0) addAll(listOf("-ss", seconds(startSeconds)))
            // On Windows the absolute path is passed in its extended form.
            val input = if (isWindows) WindowsPaths.extended(file.absolutePath) else file.path
            addAll(listOf("-i", input))
            // `-t` after `-i` limits the output duration.
            if (durationSeconds != null && durationSeconds > 0) addAll(listOf("-t", seconds(durationSeconds)))
            // `0:a:N` counts audio streams only, so N is the position among audio tracks, not the
            // file's stream index.
            addAll(listOf("-map", "0:a:$audioTrackIndex", "-vn", "-sn", "-dn"))
            // 16 kHz mono 16-bit is 32000 bytes per second. For example, maxBytes 960000 caps the
            // decode at 30 s.
            addAll(listOf("-ac", "1", "-ar", SAMPLE_RATE.toString(), "-c:a", "pcm_s16le", "-f", "s16le", "pipe:1"))
        }
        val process = try {
            ProcessBuilder(command).start()
        } catch (e: IOException) {
            // The binary could not be launched.
            throw DecoderUnavailableException("the bundled FFmpeg could not start: ${e.message}", e)
        }
        // Closing stdin hands FFmpeg an immediate end of input, so it can never wait on this
        // process for data.
        process.outputStream.close()

        // Kills FFmpeg when this coroutine is cancelled. A killed read then surfaces as
        // IOException below, which ensureActive() in the catch turns into cancellation.
        val stopProcess = launch {
            try {
                awaitCancellation()
            } finally {
                process.destroyForcibly()
            }
        }

        // stderr is drained continuously so a full pipe cannot block FFmpeg; only the
        // first MAX_ERROR_CHARS characters are kept.
        val errors = StringBuffer()
        // Daemon threads cannot keep the JVM alive if FFmpeg or its pipes hang.
        val errorReader = thread(name = "ffmpeg-stderr", isDaemon = true) {
            try {
                process.errorStream.bufferedReader().forEachLine { line ->
                    if (errors.length < MAX_ERROR_CHARS) errors.append(line).append('\n')
                }
            } catch (_: Throwable) {
                // read errors are ignored; the exit code decides the outcome
            }
        }
        val timedOut = AtomicBoolean(false)
        val watchdog = thread(name = "ffmpeg-watchdog", isDaemon = true) {
            try {
                if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    timedOut.set(true)
                    process.destroyForcibly()
                }
            } catch (_: InterruptedException) {
                // interrupted once the decode has finished
            }
        }

        val pcm = ByteArrayOutputStream()
        var stoppedEarly = false
        try {
            process.inputStream.use { stdout ->
                val buffer = ByteArray(BUFFER_BYTES)
                // A read can overshoot the cap by up to BUFFER_BYTES - 1 bytes. With maxBytes
                // 100000, two full reads give 131072 bytes, which are trimmed back to 100000 at
                // the end.
                while (pcm.size() < maxBytes) {
                    val read = stdout.read(buffer)
                    if (read < 0) break
                    pcm.write(buffer, 0, read)
                }
                if (pcm.size() >= maxBytes) {
                    // Enough PCM: stop FFmpeg instead of letting it decode what would be discarded.
                    stoppedEarly = true
                    // This is a polite stop; if FFmpeg is still alive afterwards, the finally
                    // block forces it. The nonzero exit this causes is ignored because
                    // stoppedEarly is set.
                    process.destroy()
                }
            }
            // This wait has no bound of its own; the watchdog ends it after TIMEOUT_SECONDS.
            process.waitFor()
        } catch (e: IOException) {
            ensureActive() // cancellation, not an undecodable file
            throw e
        } finally {
            watchdog.interrupt()
            // Cancelling this child is required: awaitCancellation never returns on its own, so
            // withContext would wait for it forever. Its finally also kills FFmpeg on the
            // exception path.
            stopProcess.cancel()
            if (process.isAlive) process.destroyForcibly()
        }
        // A cancelled decode can still reach here normally, because the killed process exits and
        // stdout ends. Without this check it would be reported as an empty or failed decode.
        ensureActive()
        // The wait is bounded, so errors may be incomplete when a reason is built from them.
        errorReader.join(STDERR_JOIN_MILLIS)

        val exit = process.exitValue()
        val bytes = pcm.toByteArray()
        // The timeout is checked first, so a timed-out decode fails even when it produced partial
        // audio.
        if (timedOut.get()) {
            throw DecoderUnavailableException("FFmpeg did not finish within $TIMEOUT_SECONDS s")
        }
        if (!stoppedEarly && bytes.isEmpty()) {
            // Nothing decoded: a failing exit code means FFmpeg could not read the file,
            // otherwise there is no audio at this index.
            if (exit != 0 && exit != EXIT_DECODE_ERROR_RATE) {
                val reason = errors.toString().trim().take(MAX_REASON_CHARS)
                throw DecoderUnavailableException("FFmpeg could not read '${file.name}' (exit $exit): $reason")
            }
            AppLogger.debug("FFmpeg decoded nothing from '${file.name}' (exit $exit): ${errors.toString().trim()}")
            return@withContext null
        }
        if (exit != 0 && !stoppedEarly) {
            // Partial output is kept; the nonzero exit is only logged.
            AppLogger.debug("FFmpeg decoded ${bytes.size} bytes of '${file.name}' and exited $exit: ${errors.toString().trim()}")
        }
        if (bytes.size > maxBytes) bytes.copyOf(maxBytes) else bytes
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale. For example,
     * 12.5 becomes "12.500", which is millisecond precision.
     */
    private fun seconds(value: Double): String = String.format(Locale.ROOT, "%.3f", value)

    companion object {
        /** Output sample rate in Hz. */
        private const val SAMPLE_RATE = 16000

        /** System property that overrides the path of the FFmpeg binary. */
        const val EXECUTABLE_PROPERTY = "orgo.ffmpeg"

        // Exit code that, with no decoded audio, still counts as "no audio" rather than
        // as a broken decoder.
        private const val EXIT_DECODE_ERROR_RATE = 69

        /** Size of the buffer stdout is read through. */
        private const val BUFFER_BYTES = 65536
        private const val TIMEOUT_SECONDS = 60L
        private const val STDERR_JOIN_MILLIS = 2_000L
        private const val MAX_ERROR_CHARS = 8192
        private const val MAX_REASON_CHARS = 400

        /**
         * The binary named by [EXECUTABLE_PROPERTY], else the one packaged at
         * `<compose resources>/ffmpeg/`, or null when neither is set.
         */
        fun bundledExecutable(): File? {
            // A set property wins even when its file does not exist; install then treats that as
            // no decoder.
            System.getProperty(EXECUTABLE_PROPERTY)?.takeIf { it.isNotBlank() }?.let { return File(it) }
            val resources = System.getProperty("compose.application.resources.dir")
                ?.takeIf { it.isNotBlank() } ?: return null
            val name = if (System.getProperty("os.name").startsWith("Windows")) "ffmpeg.exe" else "ffmpeg"
            return File(File(resources, "ffmpeg"), name)
        }

        /**
         * Installs the shared [MediaAssetProbe]: an [Mp4AssetProbe] backed by FFmpeg when
         * the bundled binary exists, otherwise one without a decoder.
         */
        fun install() {
            val executable = bundledExecutable()
            if (executable == null || !executable.isFile) {
                // Without a decoder, audio checks and audio-language detection switch off.
                AppLogger.warning("No bundled FFmpeg (${executable?.path ?: "no resources folder"}): audio checks and audio language detection are off")
                MediaAssetProbe.shared = Mp4AssetProbe()
                return
            }
            MediaAssetProbe.shared = Mp4AssetProbe(FfmpegAudioDecoder(executable))
        }
    }
}
