package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.WatchlistFilterStatus
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

/** A large centered empty state, shown when there are no items or the filter matches none. */
@Composable
private fun EmptyStateView(
    filterStatus: WatchlistFilterStatus,
    onOpenDiscover: () -> Unit,
    onShowAll: () -> Unit,
) {
    val c = Mac.colors
    // Any filter other than all is treated as "the filter matched nothing", so every such status
    // gets the filter wording and the Show All button rather than the Discover prompt.
    val isAll = filterStatus == WatchlistFilterStatus.all

    Column(
        modifier = Modifier.fillMaxWidth().padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacGlyph(
            glyph = if (isAll) RequestsGlyphs.bookmarkSlash else RequestsGlyphs.line3HorizontalDecreaseCircle,
            size = RequestsTokens.Size.iconJumbo,
            tint = c.tertiaryText,
            modifier = Modifier.semantics { isTraversalGroup = true },
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (isAll) "No requests yet" else "No items match the current filter",
                color = c.primaryText,
                style = MacType.title2Semibold,
            )
            Text(
                text = if (isAll) {
                    "Search for movies and TV shows in Discover."
                } else {
                    "Try a different filter, or clear your search to see all items."
                },
                color = c.secondaryText,
                textAlign = TextAlign.Center,
                style = MacType.body,
            )
        }

        // Both buttons share this shape so the fill corners match in either state.
        val shape = RoundedCornerShape(MacTokens.Corner.base)
        if (isAll) {
            // Modifier order matters here: the fill comes before clickable and the padding comes
            // last, so the whole padded pill is coloured and tappable, not just the glyph and
            // label.
            Row(
                modifier = Modifier
                    .background(c.accentFill, shape)
                    .clickable(role = Role.Button, onClick = onOpenDiscover)
                    .semantics { contentDescription = "Go to Discover to find something to watch" }
                    .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(RequestsGlyphs.plusCircleFill, MacTokens.IconSize.md, c.onFill)
                Text("Discover", color = c.onFill, style = MacType.bodyMedium)
            }
        } else {
            // The same order is used here so the padding is part of the tap target. With no
            // description set, the visible label is what gets announced.
            Text(
                text = "Show All Items",
                modifier = Modifier
                    .background(c.accentFill, shape)
                    .clickable(role = Role.Button, onClick = onShowAll)
                    .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.md),
                color = c.onFill,
                style = MacType.bodyMedium,
            )
        }
    }
}
