package ai.zallavel.desktop.platform

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs an external tool with a hard timeout. `Process.waitFor()` with no argument blocks forever;
 * output is read on a daemon thread so the wait can be bounded and a stuck child killed.
 *
 * On timeout the exit code is null and whatever output was read before the kill is returned.
 */
object BoundedProcess {
    private const val READER_JOIN_MILLIS = 2_000L

    data class Outcome(val exit: Int?, val output: String)

    fun run(command: List<String>, seconds: Long, mergeErrors: Boolean): Outcome {
        val process = ProcessBuilder(command).redirectErrorStream(mergeErrors).start()
        /**
         * Closing stdin gives the child end-of-input, so a tool that reads stdin cannot wait there
         * until the timeout.
         */
        process.outputStream.close()
        val output = StringBuffer()
        val reader = thread(isDaemon = true, name = "bounded-process-output") {
            runCatching { process.inputStream.bufferedReader().readText().let { output.append(it) } }
        }
        val finished = process.waitFor(seconds, TimeUnit.SECONDS)
        if (!finished) process.destroyForcibly()
        /**
         * Bounded join: after a kill the pipe can stay open, so whatever was read so far is
         * returned.
         */
        reader.join(READER_JOIN_MILLIS)
        val exit = if (finished) process.exitValue() else null
        return Outcome(exit, output.toString().trim())
    }
}
