package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.unit.dp

/**
 * Local Plex card layout tokens.
 *
 * Shared spacing/icon scales come from [MacTokens]. This object keeps the
 * view-specific dimensions and the card timing constants used by the Plex flows.
 */
object PlexCardTokens {
    val brandGlyph = MacTokens.IconSize.base
    val pinIconColumn = MacTokens.Settings.cardIconColumn
    val serverPickerWidth = 250.dp
    val miniSpinner = MacTokens.IconSize.sm
    /**
     * Same MacTokens icon size as brandGlyph, so the small spinner matches the brand glyph.
     */
    val smallSpinner = MacTokens.IconSize.base
    val confirmationButtonSpacing = MacTokens.Spacing.md

    /**
     * Long constants; pinPoll spans five countdownTick intervals.
     */
    object Delay {
        const val copiedReset = 2_000L
        const val pinPoll = 5_000L
        const val countdownTick = 1_000L
    }
}
