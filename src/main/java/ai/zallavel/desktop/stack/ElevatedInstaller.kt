package ai.zallavel.desktop.stack

import java.io.File
import java.security.MessageDigest
import java.util.Base64

/**
 * Runs the privileged part of the install in one elevated PowerShell process,
 * once, and answers in terms a person can act on.
 *
 * State is a line-based result file that PowerShell appends to and Kotlin reads.
 *
 * Elevation is reached by launching a second, non-elevated powershell.exe
 * script file that calls Start-Process -Verb RunAs. Declining the prompt throws
 * and aborts that launcher script with [DECLINED_EXIT]; together with an empty
 * result file that is read as having declined.
 */
class ElevatedInstaller(
    private val workDir: File,
    private val shell: PowerShellRunner = PowerShellRunner.windows,
) {
    sealed class Outcome {
        data object Done : Outcome()
        data object Declined : Outcome()

        /**
         * [finished] names every change kept. Anything that was undone is not
         * listed.
         */
        data class Failed(
            val message: String,
            val finished: List<String>,
            val rolledBack: Boolean,
        ) : Outcome()
    }

    fun run(steps: List<ElevatedStep>, name: String, rollBackOnFailure: Boolean = true): Outcome {
        workDir.mkdirs()
        // Deleting the old result first keeps lines from an earlier run under the same name from
        // being read as this run's.
        val result = File(workDir, "$name-result.txt").apply { delete() }
        val script = File(workDir, "$name.ps1")
        val launcher = File(workDir, "$name-launch.ps1")
        val body = script(steps, result, rollBackOnFailure)

        writeScript(script, body)
        writeScript(launcher, launcher(script, body))

        val launched = shell.runFile(launcher)
        // A result file that was never created reads as no lines, which [outcome] treats as
        // nothing having run.
        val lines = runCatching { result.readLines() }.getOrDefault(emptyList())

        // The outcome is worked out before the files are deleted, because it depends on the result
        // lines.
        val out = outcome(launched, lines)
        script.delete()
        launcher.delete()
        result.delete()
        return out
    }

    companion object {
        private const val ROLLED_BACK = "rolled-back"
        private const val ROLLBACK_INCOMPLETE = "rollback-incomplete"

        const val FOR_PERSON = "Tell the person: "

        val SIGNER_SUBJECTS: Map<String, Set<String>> = mapOf(
            "Skail Consulting LLC" to setOf(
                "CN=Skail Consulting LLC, O=Skail Consulting LLC, L=Bellevue, S=Washington, C=US",
            ),
            "Plex, Inc." to setOf(
                "CN=\"Plex, Inc.\", O=\"Plex, Inc.\", L=Campbell, S=California, C=US",
            ),
        )

        /** Returned when a process declines the elevation prompt. */
        const val DECLINED_EXIT = 1223

        /**
         * Loading the module by full path under $PSHOME avoids picking up a same-named module from
         * PSModulePath.
         */
        const val IMPORT_SECURITY =
            "Import-Module -Name (Join-Path \$PSHOME 'Modules\\Microsoft.PowerShell.Security\\Microsoft.PowerShell.Security.psd1') -ErrorAction Stop"

        /**
         * This makes a PowerShell single-quoted literal, where nothing expands and an apostrophe
         * is doubled: O'Brien becomes 'O''Brien'.
         */
        fun quote(text: String): String = "'" + text.replace("'", "''") + "'"

        /**
         * Refuse to install from anything that is not signed by [publisher] and
         * valid, checked against the pinned certificate subjects.
         */
        fun requireSigner(file: File, publisher: String): String {
            val subjects = requireNotNull(SIGNER_SUBJECTS[publisher]) {
                "no pinned signing certificate for $publisher"
            }
            val source = file.path
            return buildString {
                appendLine(IMPORT_SECURITY)
                appendLine("\$sig = Get-AuthenticodeSignature -LiteralPath ${quote(source)}")
                appendLine("\$subjects = @(${subjects.joinToString(", ") { quote(it) }})")
                append("if (\$sig.Status -ne 'Valid' -or \$null -eq \$sig.SignerCertificate -or ")
                // -cnotcontains compares case-sensitively and needs the whole subject to match one
                // pinned entry exactly.
                append("\$subjects -cnotcontains \$sig.SignerCertificate.Subject) { ")
                append("throw (${quote("${file.name} isn't signed by $publisher")}) }")
            }
        }

        /**
         * Run [run] only if the bytes of [file] still match [pin].
         *
         * The file is opened with read-only sharing before it is hashed and kept
         * open until [run] is done, so no writer can change it in between.
         */
        fun pinned(file: File, pin: FilePin, run: String): String {
            val path = file.path
            // "SHA-256" becomes "SHA256", the name HashAlgorithm.Create accepts.
            val algorithm = pin.algorithm.replace("-", "")
            return buildString {
                // Here FileShare.Read lets other readers in but refuses any writer while the
                // handle is open.
                appendLine("\$pinned = [System.IO.File]::Open(${quote(path)}, 'Open', 'Read', 'Read')")
                appendLine(
                    "\$pinnedHash = [System.BitConverter]::ToString(" +
                        "[System.Security.Cryptography.HashAlgorithm]::Create(${quote(algorithm)}).ComputeHash(\$pinned))" +
                        ".Replace('-', '')",
                )
                appendLine("if (\$pinnedHash -ne ${quote(pin.hex)}) { \$pinned.Dispose(); " +
                    "throw (${quote("${file.name} changed after it was checked, so it was not run")}) }")
                appendLine(run)
                append("\$pinned.Dispose()")
            }
        }

        fun script(steps: List<ElevatedStep>, result: File, rollBackOnFailure: Boolean): String = buildString {
            appendLine("\$ErrorActionPreference = 'Stop'")
            appendLine("\$result = ${quote(result.absolutePath)}")
            appendLine("function Report([string] \$line) { Add-Content -LiteralPath \$result -Value \$line -Encoding UTF8 }")
            // Set-Content truncates the file and writes a first line, so any line at all proves
            // the elevated script started.
            appendLine("Set-Content -LiteralPath \$result -Value 'started' -Encoding UTF8")
            appendLine("\$undo = New-Object System.Collections.ArrayList")
            appendLine("\$undoFailed = 0")
            appendLine("try {")
            for (step in steps) {
                appendLine("    # ${step.id}")
                // The undo is queued before the step runs, so a step that throws partway through
                // is still undone.
                step.undo?.let { appendLine("    [void] \$undo.Add({ $it })") }
                for (line in step.run.lines()) {
                    appendLine("    $line")
                }
                appendLine("    Report ${quote("ok ${step.id}")}")
            }
            appendLine("    Report 'done'")
            appendLine("    exit 0")
            appendLine("} catch {")
            appendLine("    Report ('failed ' + \$_.Exception.Message)")
            if (rollBackOnFailure) {
                // Undoing runs in reverse, so later changes are removed before the ones they
                // depend on.
                appendLine("    \$undo.Reverse()")
                // Each undo has its own try, so one failure doesn't stop the rest. Failures are
                // counted, not rethrown.
                appendLine("    foreach (\$step in \$undo) { try { & \$step } catch { \$undoFailed++ } }")
                appendLine("    if (\$undoFailed -eq 0) { Report 'rolled-back' } else { Report ('rollback-incomplete ' + \$undoFailed) }")
            }
            appendLine("    exit 1")
            appendLine("}")
        }

        /**
         * Starts [bootstrap] elevated as an encoded command and passes its exit
         * code on; a refused or failed start exits with [DECLINED_EXIT].
         */
        fun launcher(script: File, text: String): String = buildString {
            appendLine("try {")
            appendLine(
                "    \$p = Start-Process -FilePath 'powershell.exe' -Verb RunAs -WindowStyle Hidden -PassThru -ArgumentList @('-NoProfile', '-ExecutionPolicy', 'Bypass', '-EncodedCommand', ${quote(
                    encodedCommand(bootstrap(script, text)),
                )})",
            )
            // Touching the handle is what makes ExitCode readable.
            appendLine("    \$null = \$p.Handle")
            appendLine("    \$p.WaitForExit()")
            // The elevated script's own exit code, 0 or 1, is passed back to [run].
            appendLine("    exit \$p.ExitCode")
            appendLine("} catch {")
            appendLine("    exit $DECLINED_EXIT")
            appendLine("}")
        }

        fun outcome(exit: Int, lines: List<String>): Outcome {
            // A declined prompt never starts the script, so nothing is reported.
            if (exit == DECLINED_EXIT && lines.isEmpty()) return Outcome.Declined
            // Both are needed. Exit 0 alone could come from something other than this script
            // finishing.
            if (exit == 0 && "done" in lines) return Outcome.Done

            // Only the first failure is reported, and a run with no failure line gets a generic
            // message.
            val failure = lines.firstOrNull { it.startsWith("failed ") }
                ?.removePrefix("failed ")
                ?: "The install stopped before it finished."

            // With no result lines nothing ran, so nothing is left to undo.
            val nothingWasWritten = lines.isEmpty()
            // Without a result line saying "rolled-back", nothing counts as undone. With
            // rollBackOnFailure false, every "ok" step is listed as kept.
            val rolledBack = if (nothingWasWritten) true else {
                ROLLED_BACK in lines && lines.any { it.startsWith("failed ") }
            }
            val kept = when {
                rolledBack -> emptyList()
                else -> lines.filter { it.startsWith("ok ") }.map { it.removePrefix("ok ") }
            }
            return Outcome.Failed(failure, kept, rolledBack)
        }

        /**
         * Reads the script from disk and runs it only if its SHA-256 digest
         * matches the digest of [text].
         */
        fun bootstrap(script: File, text: String): String = buildString {
            val source = script.absolutePath
            append("\$t = [System.IO.File]::ReadAllText(${quote(source)}); ")
            append(
                "\$h = [System.BitConverter]::ToString(" +
                    "[System.Security.Cryptography.SHA256]::Create().ComputeHash(" +
                    "[System.Text.Encoding]::UTF8.GetBytes(\$t))).Replace('-', ''); ",
            )
            // A script changed on disk after it was written exits 1 without reporting anything, so
            // it ends as Failed with the default message and nothing kept.
            append("if (\$h -ne ${quote(scriptDigest(text))}) { exit 1 }; ")
            append("& ([scriptblock]::Create(\$t))")
        }

        fun scriptDigest(text: String): String {
            // This uses the same CRLF conversion as [writeScript] but leaves out the BOM.
            // ReadAllText strips the BOM, so both sides hash the same bytes.
            val written = text.replace("\n", "\r\n").toByteArray(Charsets.UTF_8)
            val digest = MessageDigest.getInstance("SHA-256").digest(written)
            return digest.joinToString("") { "%02X".format(it) }
        }

        /**
         * -EncodedCommand takes Base64 of UTF-16LE text, so no quoting of the command survives
         * through argument parsing.
         */
        fun encodedCommand(command: String): String =
            Base64.getEncoder().encodeToString(command.toByteArray(Charsets.UTF_16LE))

        private fun writeScript(file: File, text: String) {
            // UTF-8 with a BOM, and CRLF, so Windows PowerShell 5.1 (which reads
            // BOM-less files as the ANSI code page) never reinterprets text in it.
            val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
            val body2 = text.replace("\n", "\r\n").toByteArray(Charsets.UTF_8)
            file.writeBytes(bom + body2)
        }
    }
}

/**
 * Builds a powershell.exe command with PSModulePath removed from the child
 * environment, so modules are resolved from Windows PowerShell's defaults.
 */
fun windowsPowerShell(vararg args: String): ProcessBuilder =
    ProcessBuilder("powershell.exe", *args).apply { environment().remove("PSModulePath") }
