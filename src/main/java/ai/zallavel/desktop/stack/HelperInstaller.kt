package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Installs and starts the two helpers (qBittorrent and FlareSolverr):
 * journalled, reversible, and probed before they count as done.
 */
class HelperInstaller(
    private val journal: StackJournal,
    elevated: ElevatedInstaller,
    rollback: StackRollback,
    private val client: OkHttpClient,
    private val start: (File) -> Process = ArrInstaller::startAsYou,
    private val portFree: (Int) -> Boolean = PortPick::isFreeHere,
    private val programFiles: File = File(System.getenv("ProgramFiles") ?: "C:\\Program Files"),
    private val appData: File = File(System.getenv("APPDATA") ?: System.getProperty("user.home")),
    private val readyWithin: Duration = READY_WITHIN,
    /** Where qBittorrent should save downloads; asked only when installing. */
    private val savePath: () -> String? = { null },
) {
    private val run = JournalledInstall(journal, elevated, rollback)

    /** Installs, starts and checks one helper, returning how to reach it or why it failed.
     *  [pin] is handed to the install steps for the downloaded [installer]. */
    suspend fun install(
        service: StackService,
        installer: File,
        pin: FilePin,
        onStage: (ArrInstaller.Stage) -> Unit,
    ): ArrInstaller.Result = withContext(Dispatchers.IO) {
        require(service in SUPPORTED) { "${service.displayName} isn't a helper" }
        // A non-null result is a failure message, and the install stops before anything new is
        // done.
        run.undoEarlier()?.let { return@withContext ArrInstaller.Result.Failed(it) }
        if (StackSetupModel.installedOnThisPc(service) != null)
            return@withContext ArrInstaller.Result.Failed(
                "${service.displayName} is already on this PC. Go back and choose I Have It.",
            )
        onStage(ArrInstaller.Stage.Installing)

        val home = File(programFiles, if (service == StackService.QBittorrent) "qBittorrent" else "FlareSolverr")
        val exe = File(home, if (service == StackService.QBittorrent) "qbittorrent.exe" else "flaresolverr.exe")
        val port = when (service) {
            // This starts at qBittorrent's default port and takes the first free one. Null means
            // none was free.
            StackService.QBittorrent -> PortPick.firstFree(ArrInstaller.defaultPort(service), portFree)
                ?: return@withContext ArrInstaller.Result.Failed(
                    "Setup couldn't find a free connection for qBittorrent on this PC.",
                )
            // FlareSolverr has no fallback port.
            else -> FLARESOLVERR_PORT.takeIf { portFree(it) }
                ?: return@withContext ArrInstaller.Result.Failed(
                    "Another program on this PC uses FlareSolverr's connection ($FLARESOLVERR_PORT).",
                )
        }

        val steps = when (service) {
            StackService.QBittorrent -> listOf(HelperSteps.qbittorrent(installer, home, pin))
            else -> listOf(HelperSteps.flaresolverr(installer, home, pin))
        }
        run.run(service, steps)?.let { return@withContext ArrInstaller.Result.Failed(it) }

        onStage(ArrInstaller.Stage.Starting)
        // A random password for the qBittorrent WebUI.
        val password = if (service == StackService.QBittorrent) newPassword() else ""
        try {
            if (service == StackService.QBittorrent) writeQBittorrentSettings(port, savePath(), password)
            atSignIn(service, exe)
        } catch (e: Throwable) {
            // Catching Throwable would swallow coroutine cancellation, so it is rethrown and
            // cancelling stops the install.
            if (e is CancellationException) throw e
            AppLogger.warning("[StackSetup] ${service.displayName} settings: ${e.message}")
            return@withContext failAndUndo(
                service,
                "${service.displayName} installed but its settings couldn't be saved.",
            )
        }
        val process = try {
            start(exe)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("[StackSetup] ${service.displayName} start: ${e.message}")
            return@withContext failAndUndo(service, "${service.displayName} installed but wouldn't start.")
        }
        // Loopback, matching the WebUI\Address written to qBittorrent's settings.
        val url = "http://127.0.0.1:$port"
        if (!awaitReady(service, url, process)) {
            logWhyNotReady(service, process)
            process.destroyForcibly().waitFor()
            return@withContext failAndUndo(service, "${service.displayName} didn't start in time.")
        }
        AppLogger.info("[StackSetup] ${service.displayName} installed and running at port $port")
        // This is reached only after the probe answered. Every failure after the install steps
        // goes through failAndUndo instead.
        run.keep()
        ArrInstaller.Result.Connected(url, password)
    }

    /**
     * Logs why an app didn't become ready: whether its process still runs and,
     * for qBittorrent, its settings without any password line and the last
     * lines of its own log.
     */
    private fun logWhyNotReady(service: StackService, process: Process) {
        // exitValue is asked only once the process has ended, since it throws while the process
        // still runs.
        val how = if (process.isAlive) "still running" else "ended with ${process.exitValue()}"
        AppLogger.warning("[StackSetup] ${service.displayName} not ready: process $how")
        if (service != StackService.QBittorrent) return
        // Any error while gathering diagnostics is only logged, so the caller still gets its
        // failure result.
        try {
            val ini = File(appData, "qBittorrent${File.separator}qBittorrent.ini")
            // Dropping every line containing "Password" removes both copies of the login hash.
            val settings = if (ini.exists()) {
                // Leave out any line that holds a password hash.
                ini.readLines().filterNot { it.contains("Password") }.joinToString(" | ")
            } else {
                "missing"
            }
            AppLogger.warning("[StackSetup] qBittorrent settings: $settings")
            // qBittorrent keeps its own log under %LOCALAPPDATA%; its last lines are logged.
            System.getenv("LOCALAPPDATA")?.let { local ->
                val log = File(File(local), "qBittorrent${File.separator}logs${File.separator}qbittorrent.log")
                if (log.exists()) {
                    // readLines loads the whole log before the last lines are taken.
                    log.readLines().takeLast(DIAGNOSTIC_LOG_LINES)
                        .forEach { AppLogger.warning("[StackSetup] qBittorrent log: $it") }
                } else {
                    AppLogger.warning("[StackSetup] qBittorrent log: none written")
                }
            }
        } catch (e: Throwable) {
            AppLogger.warning("[StackSetup] qBittorrent diagnostics: ${e.message}")
        }
    }

    private fun failAndUndo(service: StackService, message: String) =
        ArrInstaller.Result.Failed(run.failAndUndo(service, message))

    /** Opens the new WebUI to this app, on this app's port, and only locally. */
    private fun writeQBittorrentSettings(port: Int, saveTo: String?, password: String) {
        val ini = File(appData, "qBittorrent${File.separator}qBittorrent.ini")
        // Never destroy a setup file the user may want back: set the old one aside.
        val kept = setAsideName(ini)
        // This is journalled before the file is touched. An undo after any later failure deletes
        // the new file and moves the set-aside one back when it exists.
        journal.add(
            StackJournal.Entry.Elevated(
                StackService.QBittorrent,
                "settings",
                "Remove-Item -LiteralPath ${ini.quoted()} -Force -ErrorAction SilentlyContinue; " +
                    "if (Test-Path -LiteralPath ${kept.quoted()}) { Move-Item -LiteralPath ${kept.quoted()} " +
                    "-Destination ${ini.quoted()} -Force }",
            ),
        )
        ini.parentFile.mkdirs()
        // A failed rename throws here, and install catches that and turns it into failAndUndo.
        check(!ini.exists() || ini.renameTo(kept)) { "couldn't set aside the earlier settings file" }
        // passwordPbkdf2 runs once here, so both login entries in the file carry the same salt and
        // key. The builder ends lines with \n only, and every one is turned into \r\n.
        ini.writeText(qBittorrentIni(port, saveTo, WebUiLogin(QBITTORRENT_USER, passwordPbkdf2(password))).replace("\n", "\r\n"))
    }

    data class WebUiLogin(val username: String, val passwordPbkdf2: String) {
        // Keeps the password hash out of logs.
        override fun toString() = "WebUiLogin(username=$username)"
    }

    /** Starts the app at every sign-in; journalled so an undo removes the entry again. */
    private fun atSignIn(service: StackService, exe: File) {
        val value = service.displayName
        // This is recorded before the entry is written. The undo finds the entry by the same
        // display name, so the two must stay in step, and a missing entry is not an error.
        journal.add(
            StackJournal.Entry.Elevated(
                service,
                "startup",
                "Remove-ItemProperty -Path 'HKCU:\\$RUN' -Name ${ElevatedInstaller.quote(value)} -ErrorAction SilentlyContinue",
            ),
        )
        StartupPrograms.setAtSignIn(value, exe)
    }

    private suspend fun awaitReady(service: StackService, url: String, process: Process): Boolean {
        val ready = when (service) {
            // qBittorrent is probed through its WebUI API.
            StackService.QBittorrent -> Request.Builder().url("$url/api/v2/app/version").build()
            else -> Request.Builder().url("$url/").build()
        }
        // nanoTime is monotonic, so a clock change can't stretch or cut the wait. With 180 s and a
        // 2 s pause, that is at most about 90 probes.
        val deadline = System.nanoTime() + readyWithin.inWholeNanoseconds
        while (System.nanoTime() < deadline) {
            // Any exception, such as a refused connection while the app is still starting, counts
            // as no answer for this round.
            val answered = runCatching {
                client.newCall(ready).execute().use { response ->
                    response.code == HTTP_OK &&
                        (service == StackService.QBittorrent || response.body.string().contains("FlareSolverr"))
                }
            }.getOrDefault(false)
            if (answered) return true
            if (!process.isAlive) return false // crashed: no point waiting out the window
            delay(POLL)
        }
        return false
    }

    companion object {
        private const val HTTP_OK = 200
        private const val RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        // Lines taken from the end of qBittorrent's log.
        private const val DIAGNOSTIC_LOG_LINES = 25

        /** FlareSolverr's fixed port. */
        const val FLARESOLVERR_PORT = 8191

        /** The user name written for the qBittorrent WebUI login. */
        const val QBITTORRENT_USER = "homestack"

        /** Work factor of the WebUI password hash. */
        private const val PBKDF2_ITERATIONS = 100_000

        private const val PBKDF2_SALT_BYTES = 16
        private const val PBKDF2_KEY_BITS = 512

        /** Random bytes in a new password. */
        private const val PASSWORD_BYTES = 24
        private val random = SecureRandom()

        /** A random URL-safe password for the WebUI. */
        fun newPassword(): String {
            // 24 bytes encode to 32 URL-safe base64 characters with no padding.
            val bytes = ByteArray(PASSWORD_BYTES).also(random::nextBytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        /**
         * The PBKDF2-HMAC-SHA512 hash in qBittorrent's `@ByteArray(salt:key)` form,
         * salt and key each base64.
         */
        fun passwordPbkdf2(
            password: String,
            salt: ByteArray = ByteArray(PBKDF2_SALT_BYTES).also(random::nextBytes),
        ): String {
            val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_BITS)
            val key = try {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).encoded
            } finally {
                // This runs even when hashing throws, clearing the spec's copy of the password
                // characters.
                spec.clearPassword()
            }
            val base64 = Base64.getEncoder()
            // With the defaults, the salt is 16 bytes (24 base64 characters) and the key is 64
            // bytes (88 characters). The standard encoder keeps '=' padding.
            return "@ByteArray(${base64.encodeToString(salt)}:${base64.encodeToString(key)})"
        }

        /**
         * The qBittorrent.ini setup writes: the WebUI on the loopback address at [port],
         * downloads saved to [saveTo] when given, and [login] when given.
         */
        fun qBittorrentIni(port: Int, saveTo: String? = null, login: WebUiLogin? = null): String {
            // For example, "D:\Media\" becomes "D:/Media". DefaultSavePath gets it as is, and
            // SavePath gets it with one trailing slash.
            val dir = saveTo?.replace('\\', '/')?.trimEnd('/')
            // Unfinished downloads get an extension, so they aren't taken for finished files.
            val session = buildString {
                appendLine("[BitTorrent]")
                appendLine("Session\\AddExtensionToIncompleteFiles=true")
                if (dir != null) appendLine("Session\\DefaultSavePath=$dir")
            }
            val downloads = buildString {
                appendLine("Downloads\\UseIncompleteExtension=true")
                if (dir != null) appendLine("Downloads\\SavePath=$dir/")
                if (login != null) {
                    appendLine("WebUI\\Username=${login.username}")
                    appendLine("WebUI\\Password_PBKDF2=\"${login.passwordPbkdf2}\"")
                }
            }
            // The login again, at the end under the [WebUI] section.
            val webUiLogin = login?.let { "Username=${it.username}\nPassword_PBKDF2=\"${it.passwordPbkdf2}\"\n" }
                .orEmpty()
            // The blank line before each closing quote leaves a trailing newline after trimIndent,
            // so the Downloads and WebUI\ lines that follow land in [Preferences], and the plain
            // login lines land in [WebUI].
            return session + "\n" + """
                [LegalNotice]
                Accepted=true

                [GUI]
                StartUpWindowState=Hidden

                [Preferences]
                WebUI\Enabled=true
                WebUI\Address=127.0.0.1
                WebUI\Port=$port
                WebUI\LocalHostAuth=false
                Win32\NeverCheckFileAssocation=true

            """.trimIndent() + downloads + "\n" + """
                [WebUI]
                Enabled=true
                Address=127.0.0.1
                Port=$port
                LocalHostAuth=false

            """.trimIndent() + webUiLogin
        }

        /** The services this installer handles. */
        val SUPPORTED: Set<StackService> = setOf(StackService.QBittorrent, StackService.FlareSolverr)

        /** How long a started helper gets to answer. */
        val READY_WITHIN: Duration = 180.seconds
        private val POLL: Duration = 2.seconds

        /**
         * An unused name beside [ini] for setting the old settings file aside,
         * starting at [stamp] and counting up until no such file exists.
         */
        internal fun setAsideName(ini: File, stamp: Long = System.currentTimeMillis()): File =
            generateSequence(stamp) { it + 1 }
                .map { File(ini.parentFile, "qBittorrent.ini.before-homestack-$it") }
                .first { !it.exists() }

        /**
         * Paths go into the PowerShell undo commands through ElevatedInstaller.quote and are used
         * with -LiteralPath, so wildcard characters in them aren't expanded.
         */
        private fun File.quoted() = ElevatedInstaller.quote(path)
    }
}
