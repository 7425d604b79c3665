package ai.zallavel.desktop.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.awt.SystemTray
import java.awt.TrayIcon

/**
 * Removes the tray icon from the system tray when the effect leaves the
 * composition, ignoring any failure to do so.
 */
public class TrayIconDisposer(
    private val scope: DisposableEffectScope,
    private val tray: TrayIcon,
) : DisposableEffectResult {
    override fun dispose() {
        // getSystemTray throws where the tray is unsupported; swallowing that keeps dispose from
        // throwing while the composition is torn down.
        runCatching { SystemTray.getSystemTray().remove(tray) }
    }
}
