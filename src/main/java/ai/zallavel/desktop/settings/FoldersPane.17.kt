package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieSortFeature
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/**
 * Shows the sort features in priority order, with the first entry as the highest priority. Every
 * reorder hands onChange the whole new list.
 */
@Composable
private fun MovieSortPriorityCard(
    priority: List<MovieSortFeature>,
    onChange: (List<MovieSortFeature>) -> Unit,
) {
    val colors: MacPalette = LocalMacColors.current
    // The row currently being dragged, or null when no drag is in progress.
    var dragging: MovieSortFeature? by remember { mutableStateOf(null) }
    // moveItem reads current rather than priority, so a drag callback kept from an earlier
    // composition still reorders the latest list after each onChange during the same gesture.
    val current by rememberUpdatedState(priority)
    SettingsCard {
        SettingsCardTitle("Movie Sorting Priority", FoldersGlyphs.arrowUpArrowDown)
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            PaneNote(
                "Drag to set the order movies are evaluated. The highest-priority rule that matches wins; the rest are skipped.",
            )
            // This xs gap is also added to dragPriorityRowHeight as the reorderDrag rowSpan, so
            // changing one without the other puts drag steps out of step with the rows.
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                priority.forEachIndexed { index, feature ->
                    val shape = RoundedCornerShape(MacTokens.Corner.sm)
                    // Each row is keyed by its feature. While a drag is active, the dragged row is
                    // highlighted and every other row is dimmed. moveItem reports false and skips
                    // onChange when reorderItem returns null.
                    Row(
                        modifier = Modifier
                            .dragReorderActive(shouldShow = dragging == feature, shape = shape)
                            .dragReorderLook(
                                isActive = dragging == feature,
                                isDimmed = dragging != null && dragging != feature,
                            )
                            .reorderDrag(
                                key = feature,
                                rowSpan = NamingFoldersTokens.dragPriorityRowHeight + MacTokens.Spacing.xs,
                                isEnabled = true,
                                setActiveItem = { dragging = if (it) feature else null },
                                moveItem = { direction ->
                                    val reordered = reorderItem(
                                        items = current,
                                        moving = feature,
                                        direction = direction,
                                        keyOf = { it },
                                    )
                                    if (reordered != null) onChange(reordered)
                                    reordered != null
                                },
                            )
                            .fillMaxWidth()
                            .clip(shape)
                            .background(colors.subtleOverlay)
                            .padding(MacTokens.Spacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Fixed-width glyph boxes keep the badges and text lined up across rows
                        // even when glyph widths differ.
                        Box(modifier = Modifier.width(NamingFoldersTokens.d16), contentAlignment = Alignment.Center) {
                            MacGlyph(
                                symbol = FoldersGlyphs.line3Horizontal,
                                size = MacTokens.IconSize.xsPlus,
                                tint = colors.tertiaryText,
                            )
                        }
                        // The rank is one-based, so the first row shows 1.
                        PriorityBadge(
                            rank = index + 1,
                            fill = NamingFoldersColors.mediumOverlay(colors),
                            ink = NamingFoldersColors.badgeForeground(colors),
                        )
                        Box(modifier = Modifier.width(NamingFoldersTokens.d20), contentAlignment = Alignment.Center) {
                            MacGlyph(
                                symbol = FoldersGlyphs.sortFeature(feature.icon),
                                size = MacTokens.IconSize.smPlus,
                                tint = NamingFoldersColors.iconAccent(colors),
                            )
                        }
                        // The weight lets the text column take whatever width the fixed-size
                        // leading items leave.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                        ) {
                            Text(
                                text = feature.displayName,
                                color = colors.primaryText,
                                style = MacType.bodySemibold,
                            )
                            Text(
                                text = feature.summary,
                                color = colors.tertiaryText,
                                style = MacType.caption,
                            )
                        }
                    }
                }
            }
        }
    }
}
