package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.plex.PlexAppProbe
import ai.zallavel.desktop.storage.DesktopPlatform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Detects the Plex app via its `plex` protocol registration in the Windows registry (JNA registry read). */
object WindowsPlexAppProbe : PlexAppProbe {
    override fun isPlexInstalled(): Boolean {
        // Every non-Windows platform reports not installed without touching the registry.
        if (!DesktopPlatform.isWindows) return false
        // Any failure while reading the registry counts as not installed.
        return runCatching { Advapi32Util.registryKeyExists(WinReg.HKEY_CLASSES_ROOT, "plex") }.getOrDefault(false)
    }
}
