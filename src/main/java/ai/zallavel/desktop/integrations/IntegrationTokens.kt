package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Integrations-specific design tokens confined to the Settings → Integrations sub-tree. */
object IntegrationTokens {
    /** Brand palette. Wordmarks and brand-coloured labels that are tied to a
     *  third-party product rather than Orgo's accent. */
    object Brand {
        /**
         * Colours are 0xAARRGGBB; the leading FF keeps every brand colour fully opaque.
         */
        val plex = Color(0xFFEBAF00)
        val sonarr = Color(0xFF00CCFF)
        val radarr = Color(0xFFFFC230)
        val prowlarr = Color(0xFFE46000)
        val mdblist = Color(0xFF4884CC)
    }

    /** Glyph opacity for secondary UI icons in the muted state. */
    const val mutedOpacity = 0.6f

    /** Opacity for system secondary labels. */
    const val systemSecondaryLabel = 0.55f

    /** Fraction used for integration progress indicators. */
    const val progressFraction = 0.38f

    /** Visual scale of a JellyfinSpinner drawn inside a success/warning/failure
     *  status badge. */
    const val badgeSpinnerScale = 0.7f

    /** Semantic sizing tokens for integration UI chrome. */
    object Size {
        /**
         * The 32 dp avatar leaves 20 dp of the 52 dp row minimum height for vertical space.
         */
        val avatar = 32.dp            // IntegrationLogoMark frame
        val statusDot = 8.dp
        val rowMinHeight = 52.dp      // IntegrationRow outer min height
        /** Skeleton placeholder for the item count. */
        val skeletonCountWidth = 40.dp
        /**
         * Paired with skeletonCountWidth; the two together size one placeholder bar.
         */
        val skeletonCountHeight = 14.dp
        /** Skeleton placeholder for the count label. */
        val skeletonLabelWidth = 52.dp
        val skeletonLabelHeight = 10.dp
        /** Dash + gap pair that builds the dashed-border pattern. */
        val dashOn = 6.dp
        /**
         * Gap after each 6 dp dash, so the pattern repeats every 10 dp along the border.
         */
        val dashOff = 4.dp
        /** Minimum width of the library-health fix slot. */
        val libraryHealthFixMinWidth = 160.dp
        /** Height of the connection progress bar. */
        val progressBarHeight = MacTokens.Corner.xs
    }

    /** Animation + lifecycle timings. */
    object Delay {
        /** Settings → Integrations badge live-poll cadence. */
        const val statusPoll = 5_000L

        /** Timeout for a single status check. */
        const val statusTimeout = 5_000L

        /** Prowlarr reassurance-card highlight duration. */
        const val prowlarrHighlight = 1_800L

        /** Settle delay before retrying the save-state write. */
        const val retrySave = 300L

        /** Checkmark-pill "saved" flash duration. */
        const val savedDismiss = 1_000L

        /** Beat between indexer rows appearing in the Prowlarr reassurance card. */
        const val indexerStep = 500L
    }
}
