package ai.zallavel.desktop.dev

import ai.zallavel.core.rename.AudioHealthCheck
import ai.zallavel.core.rename.AudioLanguageDetector
import ai.zallavel.core.rename.MatroskaTrackParser
import ai.zallavel.desktop.platform.FfmpegAudioDecoder

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.runBlocking

import kotlin.system.exitProcess

/** Runs the audio health check over local MKV files, printing a keep/REJECT
 *  verdict per file plus details of the language sample taken from the first
 *  audio track.
 */
fun main(args: Array<String>) {
    // Each argument may hold several comma-separated paths, and blank entries from stray commas
    // are dropped.
    val files = args.flatMap { it.split(",") }.filter { it.isNotBlank() }.map { File(it) }
    if (files.isEmpty()) {
        System.err.println("usage: AudioProbe <file.mkv>[,<file.mkv>...]")
        exitProcess(2)
    }
    FfmpegAudioDecoder.install()
    println("decoder: ${FfmpegAudioDecoder.bundledExecutable()?.path ?: "none"} (exists: ${FfmpegAudioDecoder.bundledExecutable()?.isFile ?: false})")

    runBlocking {
        for (file in files) {
            val verdict = AudioHealthCheck.evaluate(file)
            val status = if (verdict.isBadRelease) "REJECT" else "keep"
            println("${file.name}: $status  ${verdict::class.simpleName}  ${verdict.summary}")

            // The sample the language detector would analyze, taken from the first audio track.
            val picks = MatroskaTrackParser.parseTrackLanguages(file)
            // Matroska track type 2 means audio. A file with no parsed tracks or no audio track
            // gets only its verdict line.
            val first = picks?.firstOrNull { it.trackType == 2 } ?: continue
            val sample = AudioLanguageDetector.extractWAVSample(file, first)
            if (sample == null) {
                println("    language sample: none")
                continue
            }
            try {
                val bytes = sample.readBytes()
                // This assumes the canonical 44-byte WAV header, read little-endian as RIFF
                // requires: channels at offset 22, sample rate at 24, bits per sample at 34.
                val hdr = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
                val channels = hdr.getShort(22).toInt()
                val rate = hdr.getInt(24)
                val bits = hdr.getShort(34).toInt()
                // Duration is data bytes divided by bytes per second. For example, 16000 Hz × 1 ch
                // × 16 bits / 8 = 32000 B/s, so 320044 bytes gives 10.00 s.
                val seconds = (bytes.size - 44).toDouble() / (rate * channels * bits / 8)
                println("    language sample: ${first.codecID} -> WAV ${rate} Hz, ${channels} ch, ${bits}-bit, ${"%.2f".format(seconds)} s")
            } finally {
                // The sample is a temporary file and is removed even if reading the header throws.
                sample.delete()
            }
        }
    }
}
