package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.storage.DesktopPlatform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * Writes a Plex sign-in token into Plex Media Server's Windows registry
 * preferences, so a freshly installed server starts signed in to the
 * account ZallaVel uses.
 */
internal object PlexPreClaim {

    private const val KEY = """Software\Plex, Inc.\Plex Media Server"""
    private const val VALUE = "PlexOnlineToken"

    /**
     * Writes [token] to the Plex sign-in preference and returns a closure
     * that restores the previous state, or null when nothing was written
     * (no token, not Windows, or the write failed).
     */
    fun seed(token: String?): (() -> Unit)? {
        // A null result tells the caller there is nothing to undo, so it must not treat null as a
        // failed restore.
        if (!DesktopPlatform.isWindows || token.isNullOrBlank()) return null
        return runCatching {
            val root = WinReg.HKEY_CURRENT_USER
            // The previous value is read before writing so the undo can put it back exactly, or
            // remove the value if it was absent.
            val before = if (Advapi32Util.registryValueExists(root, KEY, VALUE)) {
                Advapi32Util.registryGetStringValue(root, KEY, VALUE)
            } else {
                null
            }
            // The key may not exist yet where the server has never run; the value write below
            // needs it.
            Advapi32Util.registryCreateKey(root, KEY)
            Advapi32Util.registrySetStringValue(root, KEY, VALUE, token)
            AppLogger.info(
                "[StackSetup] Plex Media Server will start signed in to the Plex account ZallaVel uses",
            )
            // The undo catches and logs its own failures, so calling it never throws.
            val undo: () -> Unit = {
                runCatching {
                    // A null `before` means the value did not exist, so it is deleted rather than
                    // set to something else.
                    if (before == null) {
                        Advapi32Util.registryDeleteValue(root, KEY, VALUE)
                    } else {
                        Advapi32Util.registrySetStringValue(root, KEY, VALUE, before)
                    }
                }.onFailure { e ->
                    AppLogger.warning(
                        "[StackSetup] Plex sign-in for the new server could not be put back: ${e.javaClass.simpleName}",
                    )
                }
            }
            undo
        }.getOrElse { e ->
            AppLogger.warning(
                "[StackSetup] Plex sign-in for the new server could not be written, so Plex may open its own sign-in page: ${e.javaClass.simpleName}",
            )
            // Any registry failure ends here, so no partial write returns an undo.
            null
        }
    }
}
