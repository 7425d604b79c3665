package ai.zallavel.desktop.plan

import ai.zallavel.desktop.theme.MacFonts
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

/**
 * The Inter [TextStyle]s the plan panel draws with, on the shared font-size scale. Body roles
 * carry -0.006em tracking, titles -0.02em, as in [ai.zallavel.desktop.theme.MacType].
 */
object PlanType {
    private val BODY_TRACKING: TextUnit = (-0.006).em
    private val TITLE_TRACKING: TextUnit = (-0.02).em

    private fun style(size: TextUnit, weight: FontWeight, tracking: TextUnit = BODY_TRACKING) =
        TextStyle(fontSize = size, fontWeight = weight, fontFamily = MacFonts.inter, letterSpacing = tracking)

    val caption: TextStyle get() = style(MacTokens.FontSize.caption, FontWeight.Normal)
    val captionMedium: TextStyle get() = style(MacTokens.FontSize.caption, FontWeight.Medium)
    val captionSemibold: TextStyle get() = style(MacTokens.FontSize.caption, FontWeight.SemiBold)
    /** Caption set as a link (the legal links under the plans). */
    val captionUnderlined: TextStyle get() = caption.copy(textDecoration = TextDecoration.Underline)
    val footnote: TextStyle get() = style(MacTokens.FontSize.footnote, FontWeight.Normal)
    val subheadline: TextStyle get() = style(MacTokens.FontSize.subheadline, FontWeight.Normal)
    val subheadlineMedium: TextStyle get() = style(MacTokens.FontSize.subheadline, FontWeight.Medium)
    val subheadlineSemibold: TextStyle get() = style(MacTokens.FontSize.subheadline, FontWeight.SemiBold)
    /** The inline celebration's subheadline, a step above [subheadline]. */
    val subheadlineCelebration: TextStyle get() = style(MacTokens.FontSize.callout, FontWeight.Normal)
    val cardTitle: TextStyle get() = style(MacTokens.FontSize.cardTitle, FontWeight.Normal)
    val cardTitleMedium: TextStyle get() = style(MacTokens.FontSize.cardTitle, FontWeight.Medium)
    val cardTitleSemibold: TextStyle get() = style(MacTokens.FontSize.cardTitle, FontWeight.SemiBold)
    /** A tier's or a status card's name. */
    val planName: TextStyle get() = style(MacTokens.FontSize.title2, FontWeight.SemiBold)
    /** The billed price on a tier card; its "/mo" suffix is drawn at [subheadline] size. */
    val planPrice: TextStyle get() = style(MacTokens.FontSize.title1, FontWeight.Bold, TITLE_TRACKING)
    val title2Bold: TextStyle get() = style(MacTokens.FontSize.title2, FontWeight.Bold, TITLE_TRACKING)
    val largeTitleBold: TextStyle get() = style(MacTokens.FontSize.largeTitle, FontWeight.Bold, TITLE_TRACKING)
}
