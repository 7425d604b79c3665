package ai.zallavel.desktop.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

/**
 * HubType — the **Inter** [TextStyle]s the hub screen draws its text with.
 *
 * Each style is a fixed size + weight + letterSpacing triple:
 * - tracking for readable-size text runs: `(-0.006).em`
 * - tracking for headings: `(-0.02).em`
 */
object HubType {

    // =======================================================================
    // MARK: - Composed tracking EMs (Hub-only)
    // =======================================================================

    private val BODY_TRACKING: TextUnit = (-0.006).em
    /**
     * Em tracking scales with the font size. At 20 sp, -0.02 em tightens each character gap by 0.4
     * sp, while body's -0.006 em at 13 sp is only about -0.08 sp. Headings therefore pull in
     * roughly three times harder per size unit.
     */
    private val TITLE_TRACKING: TextUnit = (-0.02).em

    /** Builds an Inter style with the given size, weight and tracking. */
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

    // =======================================================================
    // MARK: - Type scale
    // =======================================================================

    /** Bold title at the title1 size. */
    val title1Bold: TextStyle
        get() = style(MacTokens.FontSize.title1, FontWeight.Bold, TITLE_TRACKING)

    /** Tiles top-bar wordmark / Ready headline. */
    val title2Bold: TextStyle
        get() = style(MacTokens.FontSize.title2, FontWeight.Bold, TITLE_TRACKING)

    /** Body copy at the standard reading size. */
    val body: TextStyle
        get() = style(MacTokens.FontSize.body, FontWeight.Normal)

    /** `body` in medium. */
    val bodyMedium: TextStyle
        get() = style(MacTokens.FontSize.body, FontWeight.Medium)

    /** Medium card title. */
    val cardTitleMedium: TextStyle
        get() = style(MacTokens.FontSize.cardTitle, FontWeight.Medium)

    /** Default small body. */
    val callout: TextStyle
        get() = style(MacTokens.FontSize.callout, FontWeight.Normal)

    /** callout in medium / semibold. */
    val calloutMedium: TextStyle
        get() = style(MacTokens.FontSize.callout, FontWeight.Medium)

    /**
     * Same callout size and body tracking as calloutMedium, one weight step heavier. Each getter
     * builds a new TextStyle on every read instead of returning one shared instance.
     */
    val calloutSemibold: TextStyle
        get() = style(MacTokens.FontSize.callout, FontWeight.SemiBold)

    /** Below-title caption. */
    val subheadline: TextStyle
        get() = style(MacTokens.FontSize.subheadline, FontWeight.Normal)

    /** subheadline in medium. */
    val subheadlineMedium: TextStyle
        get() = style(MacTokens.FontSize.subheadline, FontWeight.Medium)
}
