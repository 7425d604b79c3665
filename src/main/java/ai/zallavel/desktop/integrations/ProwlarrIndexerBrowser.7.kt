package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

// Bulk-add progress banner: a spinner with the current item while adding, or a result line
// with a glyph once the bulk add has completed, plus a button to cancel or dismiss.
@Composable
private fun BulkProgressBanner(viewModel: ProwlarrIndexerBrowserViewModel) {
    val c = Mac.colors
    when (val state = viewModel.bulkAddState) {
        is BulkAddState.Idle -> { /* no banner */ }

        is BulkAddState.Adding -> {
            // Clip comes before background so the tint fill follows the rounded corners. Padding
            // comes last so the fill also covers the padded area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.base))
                    .background(c.link.copy(alpha = 0.1f))
                    .padding(MacTokens.Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spinner(BrowserTokens.spinnerSmall)
                // weight(1f) gives the text column all the width left over, which keeps the button
                // at the trailing edge.
                Column(
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        "Adding ${state.current} of ${state.total}...",
                        color = c.primaryText,
                        style = MacType.bodyMedium,
                    )
                    // The item name is held to one ellipsized line so a long name cannot push the
                    // Cancel button off the row or make the banner taller.
                    Text(
                        state.currentName,
                        color = c.secondaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MacType.callout,
                    )
                }
                SolidButton(
                    label = "Cancel",
                    onClick = { viewModel.cancelBulkAdd() },
                    kind = SolidButtonKind.Destructive,
                    size = SolidButtonSize.Small,
                )
            }
        }

        is BulkAddState.Complete -> {
            // The same failed > 0 test picks the tint, the glyph and the failure suffix below.
            // Change all three together so the banner stays consistent.
            val tint = if (state.failed > 0) c.iconWarning else c.iconSuccess
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.base))
                    .background(tint.copy(alpha = 0.1f))
                    .padding(MacTokens.Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (state.failed > 0) {
                    MacGlyph(
                        MacGlyphs.exclamationTriangleFill,
                        size = MacTokens.IconSize.base,
                        tint = tint,
                    )
                } else {
                    CircleFillGlyph(MacGlyphs.checkmark, MacTokens.IconSize.base, tint)
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        "Bulk add complete",
                        color = c.primaryText,
                        style = MacType.bodyMedium,
                    )
                    // The suffix appears only when something failed. For example, added 3, skipped
                    // 2, failed 1 gives "3 added, 2 already existed, 1 failed". With failed 0 the
                    // line ends after "already existed".
                    val failedPart = if (state.failed > 0) ", ${state.failed} failed" else ""
                    Text(
                        "${state.added} added, ${state.skipped} already existed$failedPart",
                        color = c.secondaryText,
                        style = MacType.callout,
                    )
                }
                // The Dismiss button is the only exit this banner offers from the Complete state.
                SolidButton(
                    label = "Dismiss",
                    onClick = { viewModel.resetBulkState() },
                    size = SolidButtonSize.Small,
                )
            }
        }
    }
}
