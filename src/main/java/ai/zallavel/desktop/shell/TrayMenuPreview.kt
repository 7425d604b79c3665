package ai.zallavel.desktop.shell

import java.awt.GraphicsEnvironment
import java.awt.Point

/**
 * ORGO_SHELL_PREVIEW=traymenu: a preview pin that makes the tray menu open at a
 * fixed place on screen instead of having to be opened by hand at the tray icon.
 */
internal object TrayMenuPreview {
    /** Whether the comma-separated ORGO_SHELL_PREVIEW names the "traymenu" pin. */
    val pinned: Boolean = (System.getenv("ORGO_SHELL_PREVIEW")
        ?.split(',')
        ?.map { it.trim() }
        ?: emptyList()).contains("traymenu")

    /**
     * Where the menu should open under the pin, or null to open it at the tray
     * icon as usual. The centre of the primary display's work area.
     */
    fun anchor(): Point? {
        if (!pinned) return null
        // maximumWindowBounds is the primary display minus taskbar and dock insets, so the pinned
        // menu opens clear of them.
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // For bounds at (0, 25) sized 1440×875, the anchor is (720, 462).
        return Point(screen.x + screen.width / 2, screen.y + screen.height / 2)
    }
}
