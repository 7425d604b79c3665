package ai.zallavel.desktop.update

import ai.zallavel.desktop.stack.ElevatedInstaller
import ai.zallavel.desktop.stack.PowerShellRunner
import ai.zallavel.desktop.stack.windowsPowerShell
import java.io.File
import org.json.JSONObject

/**
 * Installs the update itself. The swap is written to a detached PowerShell script; the script
 * waits for the app to quit, checks and installs the MSI, relaunches the app, and writes a
 * result file for the next run to report.
 */
class UpdateInstaller(
    private val dir: File,
    private val launch: (File) -> Unit = ::launchDetached,
    // The publisher check runs through Windows PowerShell.
    private val signerCheck: PowerShellRunner = PowerShellRunner.windows,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val pending: File get() = File(dir, "pending-update.json")
    private val result: File get() = File(dir, "update-result.txt")
    private val script: File get() = File(dir, "install-update.ps1")

    /** True only when the signer check script passes for the MSI and the publisher. */
    fun isSignedByPublisher(msi: File): Boolean {
        dir.mkdirs()
        val check = File(dir, "check-signature.ps1")
        check.writeText(
            buildString {
                appendLine("\$ErrorActionPreference = 'Stop'")
                appendLine(ElevatedInstaller.requireSigner(msi, PUBLISHER))
                appendLine("exit 0")
            },
        )
        // The check script is deleted even when runFile throws.
        return try {
            signerCheck.runFile(check) == 0
        } finally {
            check.delete()
        }
    }

    fun start(
        msi: File,
        sha256: String,
        from: String,
        to: String,
        appExe: File,
        pid: Long,
        windowVisible: Boolean,
    ) {
        dir.mkdirs()
        // A result left by an earlier attempt would otherwise be read as this attempt's outcome.
        result.delete()
        pending.writeText(
            JSONObject()
                .put("from", from)
                .put("to", to)
                .put("installer", msi.absolutePath)
                .put("window_visible", windowVisible)
                .toString(),
        )
        script.writeText(script(msi, sha256, appExe, pid, result, File(dir, "install-update.log")))
        launch(script)
    }

    /**
     * What the next run reports about an attempted update, or null when none is recorded or
     * the installer may still be running. Clears its own records once reported.
     */
    fun outcome(installedVersion: String): Outcome? {
        val record = runCatching { JSONObject(pending.readText()) }.getOrNull() ?: return null
        val to = record.optString("to")
        val visible = record.optBoolean("window_visible", true)
        val line = result.runCatching { readText().removePrefix("\uFEFF").trim() }.getOrDefault("")
        // Updated only once the installed version has caught up to the target, judged with
        // the AppVersion rules. Without a result line the install may still be running, so
        // that waits out IN_PROGRESS_MILLIS before reporting as failed.
        val updated = to.isNotEmpty() && AppVersion.isValid(to) &&
            AppVersion.compare(installedVersion, to) >= 0
        // With IN_PROGRESS_MILLIS at 600,000 ms, a record written 4 minutes ago with no result
        // line returns null, but at 11 minutes it reports Failed. The record's modification time
        // stands in for the start time.
        val stillRunning = !updated && line.isEmpty() && now() - pending.lastModified() < IN_PROGRESS_MILLIS
        if (stillRunning) return null
        // Records are cleared before returning, so each attempt is reported once and the next call
        // returns null.
        pending.delete()
        result.delete()
        script.delete()
        if (updated) {
            return Outcome.Updated(from = record.optString("from"), to = installedVersion, windowVisible = visible)
        }
        // The installer is kept only if the file still exists.
        val installer = record.optString("installer").takeIf(String::isNotEmpty)?.let(::File)?.takeIf(File::isFile)
        return Outcome.Failed(to, describe(line), installer, visible, raw = line)
    }

    sealed interface Outcome {
        /** Whether ZallaVel was visible when the update ran, so the relaunch should show it. */
        val windowVisible: Boolean

        /** [from] is blank when the record has none. */
        data class Updated(val from: String, val to: String, override val windowVisible: Boolean) : Outcome

        data class Failed(
            val to: String,
            val detail: String,
            val installer: File?,
            override val windowVisible: Boolean,
            val raw: String = "",
        ) : Outcome
    }

    companion object {
        /** The signer enforced on the downloaded update. */
        const val PUBLISHER = "Example Publisher Inc."

        /** How long a missing result is treated as "still installing" before reporting failure. */
        const val IN_PROGRESS_MILLIS = 10 * 60_000L

        /** MSI exit codes that count as a finished install. */
        private val SUCCESS_CODES = setOf(0, 3010, 1641)

        fun script(
            msi: File,
            sha256: String,
            appExe: File,
            pid: Long,
            result: File,
            log: File,
        ): String = buildString {
            fun q(v: String) = ElevatedInstaller.quote(v)
            appendLine("\$ErrorActionPreference = 'Stop'")
            appendLine("\$result = ${q(result.absolutePath)}")
            appendLine("try {")
            // SilentlyContinue lets an already-exited pid pass. The next line turns a timeout
            // after 120 seconds into a recorded failure.
            appendLine("    Wait-Process -Id $pid -Timeout 120 -ErrorAction SilentlyContinue")
            appendLine("    if (Get-Process -Id $pid -ErrorAction SilentlyContinue) { throw 'ZallaVel was still running' }")
            // These lines are indented into the try, so anything they throw becomes a "failed"
            // line.
            ElevatedInstaller.requireSigner(msi, PUBLISHER).lines().forEach { appendLine("    $it") }
            appendLine("    if ((Get-FileHash -LiteralPath ${q(msi.absolutePath)} -Algorithm SHA256).Hash -ne ${q(sha256.uppercase())}) { throw 'the update does not match its published checksum' }")
            // Reading the handle keeps the exit code readable after the process exits.
            appendLine("    \$p = Start-Process -FilePath 'msiexec.exe' -ArgumentList @('/i', ${q("\"${msi.absolutePath}\"")}, '/passive', '/norestart', '/l*v', ${q("\"${log.absolutePath}\"")}) -PassThru")
            appendLine("    \$h = \$p.Handle")
            appendLine("    \$p.WaitForExit()")
            // The result file holds one line, "exit N" or "failed <message>", and describe parses
            // these two shapes.
            appendLine("    Set-Content -LiteralPath \$result -Value ('exit ' + \$p.ExitCode) -Encoding UTF8")
            appendLine("} catch {")
            appendLine("    Set-Content -LiteralPath \$result -Value ('failed ' + \$_.Exception.Message) -Encoding UTF8")
            appendLine("}")
            // This sits outside the try, so the app is relaunched whether the install succeeded or
            // failed.
            appendLine("Start-Process -FilePath ${q(appExe.absolutePath)}")
        }

        /** A friendly sentence for either record shape. The raw record is kept for support. */
        fun describe(line: String): String = when {
            line.isEmpty() -> "The installer didn't report a result."
            line.startsWith("exit ") -> {
                // A non-numeric code gives null and falls to the else branch.
                val code = line.removePrefix("exit ").trim().toIntOrNull()
                when (code) {
                    in SUCCESS_CODES -> "The installer finished, but this is still the earlier version. Click Try Again."
                    1602 -> "The installation was cancelled. Click Try Again when you're ready."
                    1618 -> "Another installer is running on this PC. When it finishes, click Try Again."
                    else -> "Windows couldn't finish installing it. Click Try Again, or Copy Details for support."
                }
            }
            // For example, "failed the update does not match its published checksum" becomes "The
            // update does not match its published checksum."
            line.startsWith("failed ") -> line.removePrefix("failed ").trim()
                .replaceFirstChar(Char::uppercase)
                .let { if (it.endsWith('.')) it else "$it." }
            else -> line
        }

        /**
         * The process is not waited on, so the script outlives the app it waits for.
         */
        fun launchDetached(script: File) {
            windowsPowerShell(
                "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-File", script.absolutePath,
            )
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        }
    }
}
