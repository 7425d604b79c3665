package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.BeforeAfterOutcome
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.tmdb.TMDBText
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacText
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

// Shared failure reason when ≥ 2 shown rows failed with the same message and
// were not renamed. null → per-row reasons.
private fun sharedFailureReason(items: List<IndexedValue<BeforeAfterItem>>): Pair<String, Int>? {
    // Failed rows that still have an afterURL are left out, so they keep their own per-row reason.
    val failed = items.filter { it.value.outcome == BeforeAfterOutcome.failed && it.value.afterURL == null }
    // A single failure never gets the shared card, only its own row reason.
    if (failed.size < 2) return null
    val msg = failed.first().value.message
    // Three visible rows failing with the same message give (message, 3). Any differing message
    // falls back to per-row reasons.
    return if (failed.all { it.value.message == msg }) msg to failed.size else null
}

// ── Results area ──────────────────────────────────────────────────────────────

fun filteredItems(
    items: List<BeforeAfterItem>,
    filter: MediaType?,
    searchText: String,
): List<IndexedValue<BeforeAfterItem>> {
    // A null query turns off text matching, so only the media-type filter applies.
    val query = TMDBText.sanitizedSearchQuery(searchText)
    // withIndex keeps each row's index in the unfiltered list, so selection and deletion still
    // address the right item when a filter hides rows. For example, a row shown first but stored
    // fifth keeps index 4.
    return items.withIndex().filter { (_, item) ->
        (filter == null || item.mediaType == filter) &&
            (query == null ||
                item.beforeURL.name.contains(query, ignoreCase = true) ||
                (item.afterURL?.name?.contains(query, ignoreCase = true) == true))
    }
}

@Composable
fun ResultsAreaView(
    coordinator: RenamerCoordinator,
    searchText: String,
    hub: HubSettings,
    onOpenSettings: () -> Unit,
    onRowClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    val beforeAfter by coordinator.beforeAfter.collectAsState()
    val filter by coordinator.activeMediaTypeFilter.collectAsState()
    val selected by coordinator.selectedIndices.collectAsState()
    // Filtering reruns only when the items, the filter or the search text change.
    val items = remember(beforeAfter, filter, searchText) {
        filteredItems(beforeAfter, filter, searchText)
    }
    // Counted over the filtered rows, so the shared card describes only what is visible.
    val shared = sharedFailureReason(items)
    val scroll = rememberScrollState()
    // Taken from the unfiltered list, so when the newest item is filtered out, no visible row is
    // marked latest.
    val lastId = beforeAfter.lastOrNull()?.id
    CardView(modifier.padding(MacTokens.Spacing.base)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll),
        ) {
            shared?.let { (reason, count) ->
                SharedFailureCard(reason, count, hub, onOpenSettings)
            }
            items.forEach { (index, item) ->
                ResultRow(
                    item = item,
                    isSelected = index in selected,
                    isLatest = item.id == lastId,
                    colors = colors,
                    onClick = { shift, command ->
                        val before = coordinator.selectedIndices.value
                        select(coordinator, index, shift, command)
                        if (shift) {
                            // A shift range covers only the rows shown, never rows the filter hides.
                            val visible = items.map { it.index }.toSet()
                            coordinator.selectedIndices.value = coordinator.selectedIndices.value
                                .filter { it in visible || (command && it in before) }
                                .toSet()
                        }
                        onRowClick()
                    },
                )
            }
        }
    }
}

// Plain click replaces the selection with just this row. Shift extends a
// contiguous range from the coordinator's last-selected anchor (with ⌘ the
// range is added to the current selection); ⌘ alone toggles this row.
private fun select(coordinator: RenamerCoordinator, idx: Int, shift: Boolean, command: Boolean) {
    val current = coordinator.selectedIndices.value
    val anchor = coordinator.lastSelectedIndex
    when {
        // With no anchor yet, shift is ignored and the click is handled as ⌘ or as a plain click.
        shift && anchor != null -> {
            // The range includes both ends: anchor 2 and click 5 give {2, 3, 4, 5}. Shift leaves
            // the anchor unchanged, so repeated shift-clicks all extend from the same row.
            val range = (minOf(anchor, idx)..maxOf(anchor, idx)).toSet()
            coordinator.selectedIndices.value = if (command) current + range else range
        }
        command -> {
            coordinator.selectedIndices.value =
                if (idx in current) current - idx else current + idx
            coordinator.lastSelectedIndex = idx
        }
        else -> {
            coordinator.selectedIndices.value = setOf(idx)
            coordinator.lastSelectedIndex = idx
        }
    }
}

fun deleteSelected(coordinator: RenamerCoordinator) {
    // Delete from high index to low so removals don't shift earlier indices.
    coordinator.selectedIndices.value.sortedDescending().forEach { coordinator.deleteItem(it) }
    // Clear the selection after deleting, because the old indices no longer match the shortened
    // list.
    coordinator.selectedIndices.value = emptySet()
}

// ── Toolbar buttons ───────────────────────────────────────────────────────────

// Toolbar capsule: icon plus an optional label. Each button owns its
// interaction source so hover is tracked per button.
@Composable
private fun ToolbarIconButton(
    icon: ImageVector,
    label: String,
    help: String,
    showLabel: Boolean,
    style: ToolbarStyle = ToolbarStyle.Glass,
    disabled: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Hover elevates the glass capsule; prominent fades its accent fill.
    val fill by animateColorAsState(
        when (style) {
            ToolbarStyle.Glass -> when {
                hovered -> colors.cardBackgroundElevated
                else -> Color.Transparent
            }
            ToolbarStyle.Prominent -> when {
                hovered -> colors.accentFill.copy(alpha = 0.85f)
                else -> colors.accentFill
            }
        },
        tween(150),
    )
    val ink = when (style) {
        ToolbarStyle.Glass -> colors.primaryText
        ToolbarStyle.Prominent -> colors.onFill
    }
    HubTooltip(help) {
        Row(
            spacing = MacTokens.Spacing.xs,
            alignment = Alignment.CenterVertically,
            animateContentSize = true,
            modifier = Modifier
                .clip(CircleShape)
                .background(fill)
                .guideHovered("button.$label")
                .hoverable(interaction)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = !disabled,
                    onClick = onClick,
                )
                // Pill is wider than it is tall.
                .pointerHoverIcon(PointerIcon.Hand, !disabled)
                .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xs)
                .alpha(if (disabled) 0.4f else 1f),
        ) {
            Icon(icon, contentDescription = null, tint = ink, modifier = Modifier.size(14.dp))
            // Toggling the label changes the capsule width, which animateContentSize animates.
            if (showLabel) {
                // A single unwrapped line keeps the capsule one row high.
                Text(
                    label,
                    style = MacText.toolbarLabel,
                    color = ink,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}
