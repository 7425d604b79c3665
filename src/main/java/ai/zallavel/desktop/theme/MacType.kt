package ai.zallavel.desktop.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em

/**
 * Type roles from the shared tokens, set in Inter. Call sites bind
 * with `style = MacType.…` when they need sanctioned sizing; otherwise
 * [LocalTextStyle] (provided by [MacTheme]) already carries the body role.
 * Body roles carry -0.006em letter spacing; titles track tighter.
 */
object MacType {
    /**
     * Tracking is in em, so it scales with font size: at 13sp, -0.006em is about -0.08sp and
     * -0.02em about -0.26sp.
     */
    private val BODY_TRACKING = (-0.006).em
    private val TITLE_TRACKING = (-0.02).em

    /**
     * Tracking defaults to the body value. Only pageTitle and title1Bold pass the title value, so
     * the title2 and title3 roles keep body tracking.
     */
    private fun style(size: androidx.compose.ui.unit.TextUnit, weight: FontWeight, tracking: androidx.compose.ui.unit.TextUnit = BODY_TRACKING) =
        TextStyle(fontSize = size, fontWeight = weight, fontFamily = MacFonts.inter, letterSpacing = tracking)

    /**
     * Every getter builds a new TextStyle on each read; nothing is cached. pageTitle and
     * title1Bold resolve to the same style.
     */
    val pageTitle: TextStyle get() = style(MacTokens.FontSize.title1, FontWeight.Bold, TITLE_TRACKING)       // page heads
    val sidebarRow: TextStyle get() = style(MacTokens.FontSize.sidebarRow, FontWeight.Normal)                 // sidebar rows/links
    /**
     * Same size as sidebarRow, set bold.
     */
    val backPill: TextStyle get() = style(MacTokens.FontSize.sidebarRow, FontWeight.Bold)                     // "← Back" pill
    val cardTitle: TextStyle get() = style(MacTokens.FontSize.cardTitle, FontWeight.SemiBold)                 // card head

    val body: TextStyle get() = style(MacTokens.FontSize.body, FontWeight.Normal)
    val bodyMedium: TextStyle get() = style(MacTokens.FontSize.body, FontWeight.Medium)
    val bodySemibold: TextStyle get() = style(MacTokens.FontSize.body, FontWeight.SemiBold)
    val callout: TextStyle get() = style(MacTokens.FontSize.callout, FontWeight.Normal)
    val calloutMedium: TextStyle get() = style(MacTokens.FontSize.callout, FontWeight.Medium)
    val subheadlineSemibold: TextStyle get() = style(MacTokens.FontSize.subheadline, FontWeight.SemiBold)
    val caption: TextStyle get() = style(MacTokens.FontSize.caption, FontWeight.Normal)
    val captionMedium: TextStyle get() = style(MacTokens.FontSize.caption, FontWeight.Medium)
    val captionSemibold: TextStyle get() = style(MacTokens.FontSize.caption, FontWeight.SemiBold)
    val headline: TextStyle get() = style(MacTokens.FontSize.headline, FontWeight.SemiBold)
    val footnote: TextStyle get() = style(MacTokens.FontSize.footnote, FontWeight.Normal)
    val micro: TextStyle get() = style(MacTokens.FontSize.micro, FontWeight.Medium)
    val title1Bold: TextStyle get() = style(MacTokens.FontSize.title1, FontWeight.Bold, TITLE_TRACKING)
    val title2Semibold: TextStyle get() = style(MacTokens.FontSize.title2, FontWeight.SemiBold)
    val title2Bold: TextStyle get() = style(MacTokens.FontSize.title2, FontWeight.Bold)
    val title3Semibold: TextStyle get() = style(MacTokens.FontSize.title3, FontWeight.SemiBold)
    val subheadline: TextStyle get() = style(MacTokens.FontSize.subheadline, FontWeight.Normal)
    val calloutSemibold: TextStyle get() = style(MacTokens.FontSize.callout, FontWeight.SemiBold)
    val bodyBold: TextStyle get() = style(MacTokens.FontSize.body, FontWeight.Bold)
    // Monospace, untracked.
    val monoCaption: TextStyle get() = TextStyle(fontSize = MacTokens.FontSize.caption, fontFamily = FontFamily.Monospace)
    /**
     * Mono roles use the platform monospace family, not Inter, and set no weight or letter
     * spacing.
     */
    val mono: TextStyle get() = TextStyle(fontSize = MacTokens.FontSize.body, fontFamily = FontFamily.Monospace)
    val monoCompact: TextStyle get() = TextStyle(fontSize = MacTokens.FontSize.callout, fontFamily = FontFamily.Monospace)
}
