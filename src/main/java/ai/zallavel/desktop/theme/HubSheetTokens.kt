package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object HubSheetTokens {

    val iconXlPlus = 26.dp

    object Dimension {
        val d6 = 6.dp
        val d28 = 28.dp
        val d32 = 32.dp
        val d36 = 36.dp
        val d48 = 48.dp
        val d80 = 80.dp
        val d90 = 90.dp
        val d140 = 140.dp
        val d180 = 180.dp
        val d280 = 280.dp
        val d400 = 400.dp
    }

    object Modal {
        val extraLargeWidth = 650.dp
        val defaultHeight = 500.dp
        val manualMatchHeight = 600.dp
    }

    /**
     * Alpha fractions from 0 to 1, so 0.6f keeps 60% of a colour's opacity.
     */
    object Opacity {
        const val pickerTrack = 0.55f
        const val muted = 0.6f
        const val floatingShadow = 0.3f
    }

    object Shadow {
        val floatingRadius = 12.dp
        val floatingY = 4.dp
    }

    object List {
        val selectionInset = 10.dp
        val rowInset = 10.dp
    }

    object Dropdown {
        val panelMinWidth = 180.dp
        val panelMaxHeight = 340.dp
        /**
         * Cap for panels with sections, 100dp taller than panelMaxHeight.
         */
        val sectionedPanelMaxHeight = 440.dp

        val panelPadding = 6.dp
        val rowSpacing = 2.dp

        val gap = 6.dp
        val cornerRadius = 14.dp
    }

    /**
     * Channels are 0..1 floats and alpha stays at its default, so every swatch is fully opaque.
     */
    object Swatch {
        val pastelPurple = Color(0.7f, 0.6f, 0.9f)
        val pastelGreen = Color(0.6f, 0.9f, 0.7f)
        val pastelPink = Color(0.9f, 0.7f, 0.8f)
    }

    /** Rename-history row spacing. */
    object Spacing {
        val statActionControlCornerRadius = 6.dp
        val historyRowVerticalPadding = 6.dp
        val historyBadgeTrailing = 10.dp
        val historyTitleToDateSpacing = 2.dp
    }

    /** Rename-history row text: tabular digits, a medium file name over a regular date. */
    object Typography {
        const val monospacedDigitsFeature = "tnum"
        val primaryFileWeight = FontWeight.Medium
        val relativeDateWeight = FontWeight.Normal
    }

    object BorderWidth {
        val hairline = 0.5.dp
    }

    /** The media-type badge: a 15% tint of the type colour in a small rounded square. */
    object GlyphTextSize {
        val mediaBadgeSize = 28.dp
        val mediaBadgeCornerRadius = 6.dp
        const val mediaBadgeFillAlpha = 0.15f
    }

    object Size {
        val smallGlyph = 14.dp
    }
}
