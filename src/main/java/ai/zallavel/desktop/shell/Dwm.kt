package ai.zallavel.desktop.shell

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference

/**
 * JNA binding to the Windows Desktop Window Manager (dwmapi), used to set
 * window attributes through [DwmSetWindowAttribute].
 */
internal interface Dwm : Library {
    /**
     * Returns a Windows HRESULT, 0 meaning success; size is the byte length of value, 4 for an
     * int.
     */
    fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: IntByReference, size: Int): Int

    companion object {
        /**
         * Loaded on first read, so dwmapi is only needed once INSTANCE is used.
         */
        val INSTANCE: Dwm by lazy { Native.load("dwmapi", Dwm::class.java) as Dwm }
    }
}
