package ai.zallavel.desktop.theme

import ai.zallavel.desktop.storage.DesktopPlatform
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference

/**
 * Reads the OS "reduce motion" preference.
 *
 * - `ORGO_REDUCE_MOTION=1` in the environment always wins.
 * - Windows: `SystemParametersInfo(SPI_GETCLIENTAREAANIMATION)` via JNA
 * `User32`.
 * - Other platforms: `false`.
 */
object SystemReduceMotion {

    fun read(): Boolean {
        if (System.getenv("ORGO_REDUCE_MOTION") == "1") return true
        if (!DesktopPlatform.isWindows) return false
        // When client-area animation is OFF, Windows reduced motion is enabled.
        return runCatching {
            // Seeded with 1, meaning animation on.
            val buf = IntByReference(1)
            val ok = SpiUser32.INSTANCE.SystemParametersInfoW(
                SPI_GETCLIENTAREAANIMATION,
                0,
                buf,
                0,
            )
            // Reduced motion only when the call succeeds and reports client-area animation as 0.
            ok && buf.value == 0
        }.getOrDefault(false)
    }

    private const val SPI_GETCLIENTAREAANIMATION = 0x1042

    private interface SpiUser32 : Library {
        fun SystemParametersInfoW(uiAction: Int, uiParam: Int, pvParam: IntByReference, fWinIni: Int): Boolean

        companion object {
            /**
             * Loaded on the first Windows read; a load failure throws inside runCatching, so
             * read() returns false.
             */
            val INSTANCE: SpiUser32 by lazy {
                Native.load("user32", SpiUser32::class.java)
            }
        }
    }
}
