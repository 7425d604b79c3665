package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.ContentCertification
import ai.zallavel.core.settings.MovieRatingRule
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/**
 * Compact rating-rule card: a drag-reorderable row with grip, priority badge, certification chips
 * and a delete button, followed by the target-folder picker or a "Select Folder" button.
 */
@Composable
private fun RatingRuleRowCompact(
    rule: MovieRatingRule,
    priority: Int,
    isDragging: Boolean,
    isDimmed: Boolean,
    onDelete: () -> Unit,
    onCertificationsChanged: (List<ContentCertification>) -> Unit,
    onSelectFolder: () -> Unit,
    drag: Modifier,
) {
    val colors = Mac.colors
    val cardShape = RoundedCornerShape(MacTokens.Corner.base)

    // The drag-reorder modifiers come before `clip`, so whatever they draw stays outside the
    // card's rounded clip. `padding` comes after `background`, so the fill reaches the card's
    // edges and the padding only insets the content.
    val card =
        Modifier
            .dragReorderActive(isDragging, RoundedCornerShape(MacTokens.Corner.sm))
            .dragReorderLook(isDragging, isDimmed)
            .then(drag)
            .fillMaxWidth()
            .clip(cardShape)
            .background(colors.inputFieldBackground)
            .padding(MacTokens.Spacing.md)

    Column(card, verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), horizontalAlignment = Alignment.Start) {
        // Row 1 — grip · priority badge · star · certification chips · Spacer · trash
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // A fixed-width box keeps the badge and chips at the same horizontal offset on every
            // card, whatever the glyph's own width.
            Box(Modifier.width(NamingFoldersTokens.D16), contentAlignment = Alignment.Center) {
                MacGlyph(
                    FoldersGlyphs.line3Horizontal,
                    MacTokens.IconSize.sm,
                    colors.tertiaryText,
                )
            }
            PriorityBadge(priority, NamingFoldersColors.mediumOverlay(colors), colors.ink())
            Box(Modifier.width(NamingFoldersTokens.D20), contentAlignment = Alignment.Center) {
                MacGlyph(
                    FoldersGlyphs.starFill,
                    MacTokens.IconSize.smPlus,
                    NamingFoldersColors.warningText(colors),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), verticalAlignment = Alignment.Top) {
                // Every certification gets a chip, in `entries` order, whether or not the rule
                // includes it. The selection is shown per chip rather than by filtering.
                for (cert in ContentCertification.entries) {
                    val isSel = cert in rule.certifications
                    // Toggles this certification in the rule's list.
                    CertificationChip(cert, isSel) {
                        // Membership is checked again at click time, and a certification is only
                        // appended when absent. Toggling therefore never adds a duplicate, though
                        // new entries land at the end of the list rather than in `entries` order.
                        onCertificationsChanged(
                            if (cert in rule.certifications) rule.certifications - cert
                            else rule.certifications + cert,
                        )
                    }
                }
            }
            // The weighted spacer takes up the leftover width, which pins the trash button to the
            // trailing edge.
            Spacer(Modifier.weight(1f))
            TrashIconButton("Delete rating rule", onClick = onDelete)
        }
        // Row 2 — the chosen folder's picker row, or a plain button until a folder is chosen.
        if (rule.targetDirectory.isNotEmpty()) {
            DirectoryPickerRow(
                rule.targetDirectory,
                onPick = onSelectFolder,
                onPickRecent = {},
            )
        } else {
            SolidButton("Select Folder", onSelectFolder, size = SolidButtonSize.Compact)
        }
    }
}
