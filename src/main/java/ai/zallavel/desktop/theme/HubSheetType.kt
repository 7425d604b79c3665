package ai.zallavel.desktop.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object HubSheetType {

    // OpenType feature for fixed-width (tabular) digits
    private const val TABULAR = "tnum"

    private val MONO_BODY_LINE = 16.sp

    /**
     * Em tracking scales with font size: at 20sp, TITLE_TRACKING is -0.4sp per character.
     */
    private val BODY_TRACKING = (-0.006).em
    private val TITLE_TRACKING = (-0.02).em

    private fun style(
        size: TextUnit,
        weight: FontWeight,
        tracking: TextUnit = BODY_TRACKING,
    ) = TextStyle(
        fontSize = size,
        fontWeight = weight,
        fontFamily = MacFonts.inter,
        letterSpacing = tracking,
    )

    /**
     * Each property is a getter, so every read builds a new TextStyle from the current MacTokens
     * sizes.
     */
    val title1Bold get() = style(MacTokens.FontSize.title1, FontWeight.Bold, TITLE_TRACKING)

    /**
     * Tabular digits give every numeral the same width, so a changing value does not shift the
     * text around it.
     */
    val statValue get() = style(MacTokens.FontSize.title1, FontWeight.SemiBold, TITLE_TRACKING)
        .copy(fontFeatureSettings = TABULAR)

    val title3 get() = style(MacTokens.FontSize.title3, FontWeight.Normal)

    val title3Semibold get() = style(MacTokens.FontSize.title3, FontWeight.SemiBold)

    val headlineBoldDigits get() = style(MacTokens.FontSize.headline, FontWeight.Bold)
        .copy(fontFeatureSettings = TABULAR)

    val body get() = style(MacTokens.FontSize.body, FontWeight.Normal)

    val bodyMedium get() = style(MacTokens.FontSize.body, FontWeight.Medium)

    val bodySemibold get() = style(MacTokens.FontSize.body, FontWeight.SemiBold)

    val callout get() = style(MacTokens.FontSize.callout, FontWeight.Normal)

    val calloutMedium get() = style(MacTokens.FontSize.callout, FontWeight.Medium)

    val calloutSemibold get() = style(MacTokens.FontSize.callout, FontWeight.SemiBold)

    val calloutDigits get() = style(MacTokens.FontSize.callout, FontWeight.Normal)
        .copy(fontFeatureSettings = TABULAR)

    val caption get() = style(MacTokens.FontSize.caption, FontWeight.Normal)

    /** Tooltip and small-label text. */
    val label get() = style(MacTokens.FontSize.caption, FontWeight.Medium)

    val captionMedium get() = style(MacTokens.FontSize.caption, FontWeight.Medium)

    /**
     * Monospace styles bypass style(), so they get no tracking, weight or Inter family; monoBody
     * alone fixes a 16sp line height.
     */
    val monoBody get() = TextStyle(
        fontSize = MacTokens.FontSize.body,
        fontFamily = FontFamily.Monospace,
        lineHeight = MONO_BODY_LINE,
    )

    val monoSubheadline get() = TextStyle(
        fontSize = MacTokens.FontSize.subheadline,
        fontFamily = FontFamily.Monospace,
    )
}
