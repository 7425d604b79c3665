/*
 * Checks that MacColors.fillUnderWhite darkens a fill until white text reaches a 4.6 contrast
 * ratio while keeping its alpha, and that light ink has an alpha floor.
 */
package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MacColorsTest {

    /**
     * Relative luminance from the sRGB channels; alpha is ignored, so contrast is judged as if the
     * fill were opaque.
     */
    private fun luminance(c: Color): Double {
        fun ch(v: Float) = if (v <= 0.04045f) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        return 0.2126 * ch(c.red) + 0.7152 * ch(c.green) + 0.0722 * ch(c.blue)
    }

    @Test
    fun aLightFillIsDarkenedUntilWhiteTextReachesTheContrastFloorKeepingAlpha() {
        val fill = MacColors.fillUnderWhite(Color(0.9f, 0.8f, 0.3f, 0.5f))
        // White has luminance 1, so 1.05 / (L + 0.05) is its contrast ratio, and reaching 4.6
        // needs L of about 0.178 or less.
        assertTrue(1.05 / (luminance(fill) + 0.05) >= 4.6)
        assertEquals(0.5f, fill.alpha, 0.01f)
    }

    @Test
    fun aFillThatAlreadyPassesIsReturnedUnchanged() {
        assertEquals(MacColors.accentFill, MacColors.fillUnderWhite(MacColors.accentFill))
    }

    @Test
    fun lightInkIsFlooredAtSixtyPercentWhileDarkThemesKeepTheRequestedAlpha() {
        // A requested 0.3 rises to 0.6 on the light palette but stays 0.3 on dark.
        assertEquals(0.6f, MacPalettes.light.ink(0.3f).alpha, 0.01f)
        assertEquals(0.3f, MacPalettes.dark.ink(0.3f).alpha, 0.01f)
    }
}
