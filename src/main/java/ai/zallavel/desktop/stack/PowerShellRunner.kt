package ai.zallavel.desktop.stack

import java.io.File

/**
 * Runs a PowerShell script file and yields its exit code.
 */
fun interface PowerShellRunner {
    fun runFile(script: File): Int

    companion object {
        /**
         * The real runner: runs the script file with PowerShell, with
         * errors merged into the output, the output discarded, and waits
         * for its exit code.
         */
        val windows: PowerShellRunner = PowerShellRunner { script ->
            val process = windowsPowerShell(
                "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", script.absolutePath,
            ).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            // This waits with no timeout. Because output is discarded, a noisy script cannot fill
            // a pipe and stall.
            process.waitFor()
        }
    }
}
