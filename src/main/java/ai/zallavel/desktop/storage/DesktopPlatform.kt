package ai.zallavel.desktop.storage

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Where the desktop app keeps its data, and how the running OS is
 * identified.
 *
 * Each platform has the conventional per-user location, created when it
 * is first resolved. On Windows, data found at the older location is
 * moved to the current one.
 */
object DesktopPlatform {

    /**
     * A missing os.name becomes empty, so neither flag is set and the data directory takes the XDG
     * branch.
     */
    private val osName = System.getProperty("os.name").orEmpty()

    val isWindows = osName.startsWith("Windows")

    val isMac = osName.startsWith("Mac")

    val dataDirectory: File by lazy {
        val home = System.getProperty("user.home")
        // ORGO_DATA_DIR is honoured everywhere except on Windows.
        val override = System.getenv("ORGO_DATA_DIR")?.takeIf { it.isNotBlank() && !isWindows }
        val resolved = when {
            override != null -> File(override)
            isWindows -> windowsDataDirectory(home)
            isMac -> File(home, "Library/Application Support/ai.zallavel.desktop")
            else -> File(System.getenv("XDG_DATA_HOME") ?: "$home/.local/share", "zallavel")
        }
        resolved.also { it.mkdirs() }
    }

    /**
     * What resolving the Windows data directory did with data moved
     * from the older location, for the log. Empty on macOS and Linux,
     * where there is no older home to move from.
     */
    var legacyMoveReport: List<String> = emptyList()
        private set

    private const val WINDOWS_FOLDER = "ZallaVel"

    /**
     * A recognisable name for this machine, resolved once.
     */
    val deviceName: String by lazy {
        // COMPUTERNAME comes first, then scutil on macOS, then HOSTNAME cut at the first dot, so
        // "studio.local" gives "studio".
        System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            ?: (if (isMac) macComputerName() else null)
            ?: System.getenv("HOSTNAME")?.takeIf { it.isNotBlank() }?.substringBefore('.')
            ?: "Desktop"
    }

    private const val NAME_TIMEOUT_SECONDS = 2L

    private fun windowsDataDirectory(home: String): File {
        val roaming = appDataFolder(home, "APPDATA", "Roaming")
        // This is set as a side effect, so legacyMoveReport stays empty until dataDirectory is
        // first read.
        legacyMoveReport = LegacyDataMove.run(
            appDataFolder(home, "LOCALAPPDATA", "Local"),
            roaming,
        )
        // Roaming is the data home; Local is only a source to move data from.
        return roaming
    }

    /**
     * The Mac's computer name from scutil, run by absolute path with a
     * deadline. Null when it does not finish in time, fails, or prints
     * nothing.
     */
    private fun macComputerName(): String? = runCatching {
        val process = ProcessBuilder("/usr/sbin/scutil", "--get", "ComputerName")
            .redirectErrorStream(true)
            .start()
        // The deadline keeps a stalled scutil from holding up the first read of deviceName.
        val finished = process.waitFor(NAME_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (!finished) {
            process.destroy()
            return@runCatching null
        }
        val output = process.inputStream.bufferedReader().readText().trim()
        // A nonzero exit or blank output gives null, so deviceName falls through to HOSTNAME.
        output.takeIf { process.exitValue() == 0 && it.isNotBlank() }
    }.getOrNull()

    /**
     * The app's folder under one of Windows' application-data
     * variables, falling back to the conventional location under the
     * home directory when the variable is missing or blank.
     */
    private fun appDataFolder(home: String, variable: String, fallback: String): File {
        val base = System.getenv(variable)?.takeIf { it.isNotBlank() }
            ?: "$home\\AppData\\$fallback"
        return File(base, WINDOWS_FOLDER)
    }
}
