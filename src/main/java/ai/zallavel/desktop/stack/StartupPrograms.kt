package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.storage.DesktopPlatform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File

/**
 * Reads and sets which programs Windows launches when the user signs in.
 *
 * Entries are looked for in the Run keys and the Startup folders, and are turned on through the
 * current user's Run key.
 */
internal object StartupPrograms {
    private const val FLARESOLVERR_EXE = "flaresolverr.exe"
    private const val RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    /** Whether Task Manager's Startup apps page reads Enabled or Disabled for a given entry. */
    private const val APPROVED_RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\StartupApproved\\Run"
    private const val APPROVED_FOLDER = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\StartupApproved\\StartupFolder"
    private const val SERVICES = "SYSTEM\\CurrentControlSet\\Services"

    fun detected(): List<StartupProgram> {
        if (!DesktopPlatform.isWindows) return emptyList()
        val apps = (StackService.choosable + StackService.FlareSolverr).mapNotNull { service ->
            StackSetupModel.installedOnThisPc(service)?.let { StartupProgram(service.displayName, it, service) }
        }
        return apps + listOfNotNull(plex())
    }

    /**
     * The command Windows runs at sign-in for [exe].
     *
     * FlareSolverr is started through a headless console host.
     */
    fun runCommand(exe: File): String =
        if (exe.name.equals(FLARESOLVERR_EXE, ignoreCase = true)) {
            "conhost.exe --headless \"${exe.path}\""
        } else {
            "\"${exe.path}\""
        }

    /**
     * Sets every detected program that is off to start at sign-in, once.
     *
     * Returns a message naming the programs Windows refused, or null when there were none.
     */
    fun arrangeOnce(store: SettingsStore): String? {
        if (!DesktopPlatform.isWindows || store.startupProgramsArranged) return null
        val found = detected()
        // With nothing detected the flag stays unset, so a later launch tries again once something
        // is installed.
        if (found.isEmpty()) return null
        val refused = found.filter { state(it) == StartupState.Off }
            .filter { program -> runCatching { enable(program) }.isFailure }
        // The flag is set only when every enable succeeded; any refusal leaves it unset so the
        // next launch retries.
        if (refused.isEmpty()) {
            store.startupProgramsArranged = true
            return null
        }
        return "Windows did not add ${refused.joinToString(" and ") { it.name }} to your startup apps."
    }

    /**
     * Machine-wide entries win over the user's own. A user entry counts only when Task Manager has
     * not turned it off. Only the first matching Run value or shortcut is checked.
     */
    fun state(program: StartupProgram): StartupState {
        if (!DesktopPlatform.isWindows) return StartupState.Off
        // The service key is looked up by the program's display name.
        if (keyExists(WinReg.HKEY_LOCAL_MACHINE, "$SERVICES\\${program.name}")) return StartupState.Service
        if (runValues(WinReg.HKEY_LOCAL_MACHINE).any { launches(it.second, program) }) return StartupState.AllUsers
        if (shortcuts(commonStartup()).any { it.matches(program) }) return StartupState.AllUsers
        val userRun = runValues(WinReg.HKEY_CURRENT_USER).firstOrNull { launches(it.second, program) }
        if (userRun != null && !disabledInTaskManager(APPROVED_RUN, userRun.first)) return StartupState.AtSignIn
        val userShortcut = shortcuts(userStartup()).firstOrNull { it.matches(program) }
        if (userShortcut != null && !disabledInTaskManager(APPROVED_FOLDER, userShortcut.name)) return StartupState.AtSignIn
        return StartupState.Off
    }

    fun enable(program: StartupProgram) {
        setAtSignIn(program.name, program.exe)
        runValues(WinReg.HKEY_CURRENT_USER).filter { launches(it.second, program) }.forEach { clearDisabled(APPROVED_RUN, it.first) }
        shortcuts(userStartup()).filter { it.matches(program) }.forEach { clearDisabled(APPROVED_FOLDER, it.name) }
        AppLogger.info("[Startup] ${program.name} set to start at sign-in")
        // A failed start is only logged, so enable still succeeds once the Run value is written.
        startIfStopped(program)
    }

    /** Sets the Run entry [name] to start [exe] at sign-in, whatever it previously was. */
    fun setAtSignIn(name: String, exe: File) {
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN, name, runCommand(exe))
        clearDisabled(APPROVED_RUN, name)
    }

    /** Removes any record that Task Manager's Startup apps page has of turning the entry off. */
    private fun clearDisabled(key: String, value: String) {
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, value)) {
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, key, value)
        }
    }

    fun disable(program: StartupProgram) {
        // Only the current user's Run values and Startup shortcuts are removed. Machine-wide
        // entries and services stay, so state can still read AllUsers or Service afterwards.
        runValues(WinReg.HKEY_CURRENT_USER)
            .filter { launches(it.second, program) }
            .forEach { Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN, it.first) }
        shortcuts(userStartup()).filter { it.matches(program) }.forEach { shortcut ->
            if (!shortcut.delete()) {
                // This throws, so later shortcuts are not tried. Run values already deleted stay
                // deleted.
                error("Windows would not remove ${shortcut.name} from your Startup folder")
            }
        }
        AppLogger.info("[Startup] ${program.name} no longer starts at sign-in")
    }

    /** Whether [program]'s executable is running right now. */
    fun isRunning(program: StartupProgram): Boolean =
        ProcessHandle.allProcesses().anyMatch { it.isRunningExe(program) }

    private fun startIfStopped(program: StartupProgram) {
        if (isRunning(program)) return
        runCatching {
            ArrInstaller.startAsYou(program.exe)
        }
            .onSuccess { AppLogger.info("[Startup] ${program.name} started") }
            .onFailure { AppLogger.error("[Startup] ${program.name} could not be started: ${it.message}") }
    }

    private fun plex(): StartupProgram? {
        // The 64-bit folder is checked first, and an unset variable is skipped.
        val roots = listOfNotNull(System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"))
        val exe = roots.map { File(it, "Plex\\Plex Media Server\\Plex Media Server.exe") }.firstOrNull { it.exists() }
        return exe?.let { StartupProgram("Plex Media Server", it, StackService.PlexMediaServer) }
    }

    /**
     * Whether [command] is a line written for [program].
     *
     * Matches on the program it starts and not the wording around it.
     */
    internal fun launches(command: String, program: StartupProgram): Boolean {
        val inside = launchedExe(command) ?: return false
        return inside.samePath(program.exe.path)
    }

    /** The program started by a startup command, or null when none can be read from it. */
    internal fun launchedExe(command: String): String? {
        val trimmed = command.trim()
        val exe = if (trimmed.startsWith('"')) {
            // For "C:\a b\x.exe" --min this gives C:\a b\x.exe. With no closing quote it takes the
            // rest of the line.
            trimmed.drop(1).substringBefore('"')
        } else {
            // For C:\x\app.exe -min this gives C:\x\app.exe. The path runs up to the first ".exe",
            // spaces included.
            val end = trimmed.indexOf(".exe", ignoreCase = true)
            if (end < 0) return null
            trimmed.substring(0, end + 4)
        }
        // Headless lines launch through the console host; the program is the one after --headless.
        if (exe.substringAfterLast('\\').equals("conhost.exe", ignoreCase = true) && trimmed.contains("--headless")) {
            // For conhost.exe --headless "C:\fs\flaresolverr.exe" this gives
            // C:\fs\flaresolverr.exe. Unquoted, it keeps any trailing arguments.
            val program = trimmed.substringAfter("--headless").trim()
            val wrapped = if (program.startsWith('"')) program.drop(1).substringBefore('"') else program
            return wrapped.ifEmpty { null }
        }
        return exe.ifEmpty { null }
    }

    /** Equal, ignoring case, once %VARIABLES% are expanded and "/" is read as "\". */
    private fun String.samePath(other: String): Boolean = normalized(this).equals(normalized(other), ignoreCase = true)

    /**
     * A variable with no value in this environment is left as written, e.g. %UNSET%\a.exe.
     */
    private fun normalized(path: String): String = Regex("%([^%]+)%")
        .replace(path) { System.getenv(it.groupValues[1]) ?: it.value }
        .replace('/', '\\')

    /** Whether this startup folder shortcut is named after [program]. */
    private fun File.matches(program: StartupProgram): Boolean =
        nameWithoutExtension.startsWith(program.name, ignoreCase = true)

    private fun shortcuts(folder: File?): List<File> =
        folder?.listFiles { file -> file.extension.equals("lnk", ignoreCase = true) }?.toList().orEmpty()

    private fun userStartup(): File? =
        System.getenv("APPDATA")?.let { File(it, "Microsoft\\Windows\\Start Menu\\Programs\\Startup") }

    private fun commonStartup(): File? =
        System.getenv("ProgramData")?.let { File(it, "Microsoft\\Windows\\Start Menu\\Programs\\StartUp") }

    /**
     * Values that are not strings are skipped, and an unreadable key yields no entries.
     */
    private fun runValues(root: WinReg.HKEY): List<Pair<String, String>> = runCatching {
        Advapi32Util.registryGetValues(root, RUN).mapNotNull { (name, value) ->
            (value as? String)?.let { name to it }
        }
    }.getOrDefault(emptyList())

    /**
     * A read error counts as not disabled.
     */
    private fun disabledInTaskManager(key: String, value: String): Boolean = runCatching {
        if (!Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, key, value)) return false
        val data = Advapi32Util.registryGetBinaryValue(WinReg.HKEY_CURRENT_USER, key, value)
        // The first byte is even when Windows switches the entry on.
        data.isNotEmpty() && data[0].toInt() and 1 == 1
    }.getOrDefault(false)

    private fun keyExists(root: WinReg.HKEY, key: String): Boolean = runCatching {
        Advapi32Util.registryKeyExists(root, key)
    }.getOrDefault(false)

    /**
     * A process whose command cannot be read counts as not running. Paths are compared ignoring
     * case only, with no variable expansion.
     */
    private fun ProcessHandle.isRunningExe(program: StartupProgram): Boolean = info().command()
        .map { File(it).path.equals(program.exe.path, ignoreCase = true) }
        .orElse(false)
}
