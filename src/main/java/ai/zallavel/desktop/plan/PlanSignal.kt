package ai.zallavel.desktop.plan

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.ui.graphics.Color

/**
 * The signal colours the plan panel marks states and benefits with. [ink] tints glyphs and
 * [textInk] colours text, both deepened on the light theme so they read on a pale card (glyphs to
 * the 3:1 contrast of graphics, text to that of text); [deep] is a solid fill that white text
 * stays legible on.
 */
enum class PlanSignal(private val base: Color) {
    Blue(MacColors.systemBlue),
    Cyan(Color(0xFF64D2FF)),
    Green(MacColors.systemGreen),
    Red(MacColors.systemRed),
    Teal(Color(0xFF40C8E0)),
    ;

    fun ink(p: MacPalette): Color = if (p.isLight) MacColors.fillUnderWhite(base, GRAPHICS_CONTRAST) else base

    fun textInk(p: MacPalette): Color = if (p.isLight) deep else base

    val deep: Color get() = MacColors.fillUnderWhite(base)

    private companion object {
        const val GRAPHICS_CONTRAST = 3f
    }
}
