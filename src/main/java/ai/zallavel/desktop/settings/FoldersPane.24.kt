package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.ContentCertification
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

/** Pill-shaped toggle chip for one content certification; accent-filled and outlined when selected. */
@Composable
private fun CertificationChip(cert: ContentCertification, isSelected: Boolean, onClick: () -> Unit) {
    val colors = Mac.colors
    val bg = if (isSelected) colors.accentFill else colors.subtleOverlay
    val fg = if (isSelected) colors.onFill else colors.ink()
    // Clip comes before background so the fill stays pill-shaped.
    Text(
        text = cert.displayName,
        color = fg,
        style = MacType.bodySemibold,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .then(if (isSelected) Modifier.border(MacTokens.Border.thin, colors.accentFill, CircleShape) else Modifier)
            .clickable(
                interactionSource = androidx.compose.runtime.remember {
                    // Remembered so the same interaction source survives recomposition; with
                    // indication set to null, presses show no ripple, and the selected fill alone
                    // signals state.
                    androidx.compose.foundation.interaction.MutableInteractionSource()
                },
                indication = null,
                role = androidx.compose.ui.semantics.Role.Checkbox,
                onClick = onClick,
            )
            .semantics {
                // Screen readers get the certification's description here, while the chip displays
                // only its name.
                contentDescription = cert.description
                // Pairs with the Checkbox role so assistive tech announces whether this
                // certification is on.
                selected = isSelected
            }
            .padding(horizontal = MacTokens.Spacing.smPlus, vertical = MacTokens.Spacing.xs),
    )
}
