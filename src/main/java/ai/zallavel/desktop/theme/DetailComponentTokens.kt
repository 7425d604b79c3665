package ai.zallavel.desktop.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Per-component tokens for the detail-screen atoms. */
object DetailComponentTokens {

    /** Leading symbol size in the hero action capsules. */
    val iconHero = 56.dp

    /** Opacity of the muted/secondary text-on-fill the detail chips use. */
    const val opacityMuted = 0.6f

    /** Initial scale of the symbol entrance animation. */
    const val symbolEnterScale = 0.6f

    /** Capsule badge metrics in its regular and small sizes. */
    object CapsuleBadge {
        /**
         * Same value as [iconSize], so the leading icon matches the cap text size.
         */
        val fontSize = 15.sp
        val fontSizeSmall = 11.sp
        val fontWeight = FontWeight.SemiBold
        val horizontalPadding = 16.dp
        val verticalPadding = 8.dp
        /**
         * Small size halves both paddings of the regular size.
         */
        val smallHorizontalPadding = 8.dp
        val smallVerticalPadding = 4.dp
        val iconSize = 15.dp
    }

    /** Score band edges for the rating tint: at least [good], at least [fair], below. */
    object RatingThreshold {
        /**
         * Inclusive lower bounds: 70 is good, 69 and 50 are fair, 49 is below.
         */
        const val good = 70
        const val fair = 50
    }

    /** Media-detail geometry; each token is named after its raw dp value. */
    object Dimension {
        /**
         * Renaming a token to its meaning would break the value-in-name convention the doc states.
         */
        val d4 = 4.dp
        val d6 = 6.dp
        val d100 = 100.dp
        val d140 = 140.dp
        val d160 = 160.dp
        val d200 = 200.dp
        val d420 = 420.dp
    }

    /** The Inter sizes the detail screens use, as ready [TextStyle]s. Each style carries only size,
     *  weight and [MacFonts.inter]; colour is set at the call site (`style.copy(color = …)`). */
    object DetailTypography {
        /**
         * Font sizes in sp; [style] converts them.
         */
        private const val TITLE = 26f
        private const val SECTION_HEADER = 17f
        private const val BODY = 15f
        private const val CAPTION = 13f
        private const val CAPTION2 = 12f

        /**
         * The getters below call this on every read, so each access returns a new [TextStyle].
         */
        private fun style(size: Float, weight: FontWeight) = TextStyle(
            fontSize = size.sp,
            fontWeight = weight,
            fontFamily = MacFonts.inter,
        )

        /** Detail title, 26pt bold. */
        val titleBold: TextStyle get() = style(TITLE, FontWeight.Bold)

        /** Section header, 17pt bold. */
        val sectionHeaderBold: TextStyle get() = style(SECTION_HEADER, FontWeight.Bold)

        /** Body copy, 15pt regular. */
        val body: TextStyle get() = style(BODY, FontWeight.Normal)

        /** Caption / label row, 13pt regular. */
        val caption: TextStyle get() = style(CAPTION, FontWeight.Normal)

        /** Medium 13pt captions and secondary labels. */
        val captionMedium: TextStyle get() = style(CAPTION, FontWeight.Medium)

        /** Medium 12pt small labels. */
        val caption2Medium: TextStyle get() = style(CAPTION2, FontWeight.Medium)
    }
}
