package ai.zallavel.desktop.platform

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.storage.DesktopPlatform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

import java.io.File

/**
 * Windows "Launch at login" — a per-user (HKCU) `Run` registry value.
 * Off Windows nothing is registered.
 */
class DesktopLoginItem : LoginItem {

    /**
     * Registers the running executable. Throws where this run has no
     * installed executable to register.
     */
    override fun register() {
        if (!DesktopPlatform.isWindows) {
            AppLogger.info("Launch at login: not on Windows, nothing registered (development run)")
            return
        }
        // error() throws IllegalStateException, which reconcile catches and logs.
        val exe = executablePath()
            ?: error("this run has no executable to register (a Gradle run, not an installed app)")
        // Quoted so a path with spaces stays one command.
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME, "\"$exe\"")
        AppLogger.info("Launch at login: registered")
    }

    /**
     * Deletes the entry if present — no executable check, so any run can
     * clear it.
     */
    override fun unregister() {
        if (!DesktopPlatform.isWindows) {
            AppLogger.info("Launch at login: not on Windows, nothing unregistered (development run)")
            return
        }
        // Deleting only an existing value makes unregister a no-op when nothing is registered.
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)) {
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)
        }
        AppLogger.info("Launch at login: unregistered")
    }

    /** On by default only where [register] can write an entry. */
    override val onByDefault: Boolean get() = DesktopPlatform.isWindows && executablePath() != null

    /**
     * Off Windows this is false without touching the registry.
     */
    override fun isRegistered(): Boolean =
        DesktopPlatform.isWindows && Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, VALUE_NAME)

    /**
     * Off Windows the stored flag stands. On Windows an existing entry is
     * re-pointed at this run's executable (a failure keeps the entry as it
     * is), and the result is whether an entry exists.
     */
    override fun reconcile(stored: Boolean): Boolean {
        if (!DesktopPlatform.isWindows) return stored
        val registered = isRegistered()
        // Re-registering re-points the entry at the current executable. A failure, for example
        // from a Gradle run, leaves the old entry as it is.
        if (registered) runCatching { register() }
            .onFailure { AppLogger.info("Launch at login: kept the existing entry (${it.message})") }
        // This reflects whether an entry existed before the re-register attempt.
        return registered
    }

    /** The running process's executable, only if it is an existing
     * `ZallaVel.exe`. */
    private fun executablePath(): String? {
        // Null when the OS gives no command path for this process.
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return null
        val file = File(exe)
        // The name match ignores case, so "zallavel.exe" also qualifies. A java.exe development
        // run returns null.
        return exe.takeIf { file.name.equals("ZallaVel.exe", ignoreCase = true) && file.exists() }
    }

    private companion object {
        const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        const val VALUE_NAME = "ZallaVel"
    }
}
