package ai.zallavel.desktop.integrations

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Colour and sizing tokens scoped to the Jellyfin sign-in + connected cards.
 *
 * Colours that appear in multiple roles across the card set stay
 * accessed via MacPalette tokens.
 */
object JellyfinTokens {
    /** Width of the column the progress spinner sits in. */
    val spinnerColumn = 24.dp

    /** Minimum width of the sign-in button label, so the button keeps its
     *  width while the label text changes between stages. */
    val signInLabelMinWidth = 90.dp

    /** Rotation of the disclosure chevron when expanded; collapsed is 0°. */
    const val disclosureOpenDegrees = 90f

    /** Ink alpha for the inline form labels. */
    const val formLabelInk = 0.7f

    /** Ink alpha for the connecting/result text row. */
    const val formResultInk = 0.8f

    /** Alpha of the form field background wash. */
    const val lightFieldWash = 0.06f

    /** Warning colour used on the purple palette override. */
    val warningOnPurple = Color(0xFFFFEE99)
}
