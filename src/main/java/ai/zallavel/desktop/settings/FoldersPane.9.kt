package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieCategoryRule
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.hub.HubTooltip
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow

/** Compact, reorderable row for one category rule plus its destination folder line. */
@Composable
private fun CategoryRuleRowCompact(
    rule: MovieCategoryRule,
    priority: Int,
    isDragging: Boolean,
    isDimmed: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggle: (Boolean) -> Unit,
    drag: Modifier,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    // The drag modifier sits on the whole column, so the entire card acts as the drag target. The
    // handle glyph below carries no gesture of its own. The drag-state modifiers come before the
    // clip and background, so they wrap the clipped, tinted card rather than being clipped by it.
    Column(
        modifier = Modifier
            .dragReorderActive(isDragging, shape)
            .dragReorderLook(isDragging, isDimmed)
            .then(drag)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.subtleOverlay)
            .padding(MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Row 1: drag handle · priority badge · category icon · name · Edit · enabled · trash.
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed-width slots keep the handle and icon columns lined up from one rule row to the
            // next, whatever the glyph size.
            Box(modifier = Modifier.width(NamingFoldersTokens.D16), contentAlignment = Alignment.Center) {
                MacGlyph(
                    FoldersGlyphs.line3Horizontal,
                    MacTokens.IconSize.sm,
                    colors.tertiaryText,
                )
            }
            PriorityBadge(
                rank = priority,
                fill = NamingFoldersColors.badgeBackground(colors),
                ink = NamingFoldersColors.badgeForeground(colors),
            )
            Box(modifier = Modifier.width(NamingFoldersTokens.D32), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(NamingFoldersTokens.D28)
                        .clip(CircleShape)
                        .background(colors.lightOverlay),
                    contentAlignment = Alignment.Center,
                ) {
                    MacGlyph(
                        FoldersGlyphs.category(rule.icon),
                        MacTokens.IconSize.md,
                        NamingFoldersColors.badgeForeground(colors),
                    )
                }
            }
            // The name gets no weight. Only the switch row below takes the leftover width.
            Text(
                rule.name,
                style = MacType.bodyMedium,
                color = colors.primaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This adds to the row's spacedBy gap, so the space before Edit is twice the usual
            // spacing.
            Spacer(Modifier.width(MacTokens.Spacing.sm))
            LiquidGlassTextButton(
                label = "Edit",
                contentDescription = "Edit category rule",
                onClick = onEdit,
            )
            // Push the enabled switch to the trailing edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // This gate uses hasFolderPath, while the second row checks
                // targetDirectory.isNotEmpty(). The two conditions are kept separate here.
                if (rule.hasFolderPath) {
                    OrgoSwitch(
                        checked = rule.isEnabled,
                        onCheckedChange = onToggle,
                        contentDescription = rule.name,
                    )
                } else {
                    // Without a destination folder the switch can't be turned on; explain why on hover.
                    HubTooltip("Set a destination folder before enabling") {
                        // This switch is pinned to unchecked, so the rule shows as off whatever
                        // rule.isEnabled holds.
                        OrgoSwitch(
                            checked = false,
                            onCheckedChange = onToggle,
                            enabled = false,
                            contentDescription = rule.name,
                        )
                    }
                }
            }
            TrashIconButton(
                contentDescription = "Delete category rule",
                onClick = onDelete,
            )
        }
        // Row 2: destination path band or warning.
        if (rule.targetDirectory.isNotEmpty()) {
            // StartEllipsis drops the leading part of a long path, so the final folder stays
            // visible. For example, "/Volumes/Media/Movies/Action" may show as "…Movies/Action".
            Text(
                text = rule.targetDirectory,
                style = MacType.caption,
                color = colors.secondaryText,
                maxLines = 1,
                overflow = TextOverflow.StartEllipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(MacTokens.Corner.sm))
                    .background(colors.inputFieldBackground)
                    .padding(MacTokens.Spacing.sm),
            )
        } else {
            // This shows when targetDirectory is empty and replaces the path band.
            Text(
                text = "Toggle on to select a destination folder",
                style = MacType.caption,
                color = NamingFoldersColors.warningText(colors),
                modifier = Modifier.padding(start = MacTokens.Spacing.xs),
            )
        }
    }
}
