package ai.zallavel.desktop.platform

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.storage.DesktopPlatform
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser.GWL_EXSTYLE
import com.sun.jna.platform.win32.WinUser.SW_HIDE
import com.sun.jna.platform.win32.WinUser.SW_SHOW
import java.awt.Window

object TaskbarPresence {

    fun apply(window: Window, trayOnly: Boolean) {
        // The window needs a native peer before it has a handle, so undisplayable windows and
        // other platforms are left alone.
        if (!DesktopPlatform.isWindows || !window.isDisplayable) return
        try {
            val user32 = User32.INSTANCE
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            val current = user32.GetWindowLong(hwnd, GWL_EXSTYLE)
            // A tool window is kept off the taskbar; an app window is forced onto it.
            val desired = if (trayOnly) {
                (current or WS_EX_TOOLWINDOW) and WS_EX_APPWINDOW.inv()
            } else {
                (current and WS_EX_TOOLWINDOW.inv()) or WS_EX_APPWINDOW
            }
            // Hiding and showing the window for an unchanged style would only flicker it.
            if (desired == current) return
            // The taskbar only picks up the new style when the window is shown again.
            val wasVisible = window.isVisible
            if (wasVisible) user32.ShowWindow(hwnd, SW_HIDE)
            user32.SetWindowLong(hwnd, GWL_EXSTYLE, desired)
            if (wasVisible) user32.ShowWindow(hwnd, SW_SHOW)
            AppLogger.info("Display mode applied: ${if (trayOnly) "tray only" else "standard"}")
        } catch (t: Throwable) {
            AppLogger.warning("Could not apply the display mode: ${t.message}")
        }
    }

    private const val WS_EX_TOOLWINDOW = 0x00000080
    private const val WS_EX_APPWINDOW = 0x00040000
}
