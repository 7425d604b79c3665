package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Toolbar above the discover results: the filter and view buttons with their
// dropdown menus, and the select-mode actions on the trailing side.
@Composable
internal fun DiscoverToolbar(
    state: DiscoverState,
    filteredResults: List<TMDBSearchResult>,
    pageInset: Dp,
    pageTrailingInset: Dp,
    onFilterChange: () -> Unit,
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = pageInset, end = pageTrailingInset)
            .padding(vertical = MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each menu keeps its own open flag, and every item click closes its menu.
        val filterOpen = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            ToolbarButton(
                DiscoverGlyphs.line3HorizontalDecreaseCircle,
                "Filter",
                {
                    // Small dot while a filter is active
                    if (state.hasActiveFilters) {
                        Box(
                            Modifier
                                .size(6.dp)
                                .background(colors.accent, CircleShape),
                        )
                    }
                },
            ) { filterOpen.value = true }
            DropdownMenu(
                expanded = filterOpen.value,
                onDismissRequest = { filterOpen.value = false },
                containerColor = colors.menuSurface,
            ) {
                MediaFilter.values().forEach { f ->
                    DropdownMenuItem(
                        text = { MenuPrimaryText(f.displayName, "mediaFilter_${f.name}") },
                        onClick = { state.selectedMediaFilter = f; onFilterChange(); filterOpen.value = false },
                    )
                }
                HorizontalDivider()
                DiscoverSortOptions.forEach { sort ->
                    DropdownMenuItem(
                        text = { MenuPrimaryText(sort.displayName) },
                        onClick = { state.onSortSelect(sort); filterOpen.value = false },
                    )
                }
                HorizontalDivider()
                DropdownMenuItem(
                    text = {
                        MenuPrimaryText(
                            if (state.hideInLibrary) "Hide in library: On" else "Hide in library: Off",
                        )
                    },
                    onClick = { state.hideInLibrary = !state.hideInLibrary; onFilterChange(); filterOpen.value = false },
                )
            }
        }
        val viewOpen = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            ToolbarButton(DiscoverGlyphs.symbol(state.viewMode.icon), "View") { viewOpen.value = true }
            DropdownMenu(
                expanded = viewOpen.value,
                onDismissRequest = { viewOpen.value = false },
                containerColor = colors.menuSurface,
            ) {
                ViewMode.values().forEach { mode ->
                    DropdownMenuItem(
                        text = { MenuPrimaryText(mode.label) },
                        onClick = { if (state.viewMode != mode) state.toggleViewMode(); viewOpen.value = false },
                    )
                }
            }
        }
        // The weighted spacer takes the leftover width, pushing the select actions to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        // New content slides in from a quarter of its width to the right, and old content slides
        // out a quarter to the left. For 200 px of content, that is an offset of 50 px.
        AnimatedContent(
            targetState = state.isSelectMode,
            transitionSpec = {
                (fadeIn() + slideInHorizontally(initialOffsetX = { it / 4 }))
                    .togetherWith(fadeOut() + slideOutHorizontally(targetOffsetX = { -it / 4 }))
            },
            label = "selectMode",
        ) { isSelect ->
            val scope = rememberCoroutineScope()
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
            if (isSelect) {
                Text(
                    text = "${state.selectedIds.size} selected",
                    style = MacTokens.Typography.captionMedium,
                    color = colors.secondary,
                )
                AccentActionButton(DiscoverToolbarIcons.BookmarkFill, "Save Shortlist") {
                    scope.launch {
                        // Any exception here is dropped. If requestAuthorization throws, the save
                        // is skipped and no notification is sent.
                        runCatching {
                            AlertNotificationManager.requestAuthorization()
                            state.saveSelectedMedia(filteredResults)
                            // The count is read after saveSelectedMedia returns, so it reflects
                            // selectedIds at that point rather than at the click.
                            val count = state.selectedIds.size
                            AlertNotificationManager.sendNotification(
                                title = "Shortlist Saved",
                                body = "$count item${if (count == 1) "" else "s"} saved to your shortlists",
                            )
                        }
                    }
                }
                // Only the counts are compared. With an empty result list, 0 == 0, so this shows
                // "Deselect All".
                ActionButton(
                    if (state.selectedIds.size == filteredResults.size) DiscoverToolbarIcons.Xmark else DiscoverToolbarIcons.Checkmark,
                    if (state.selectedIds.size == filteredResults.size) "Deselect All" else "Select All",
                ) { state.selectAll(filteredResults) }
                ActionButton(DiscoverToolbarIcons.Xmark, "Cancel") { state.cancelSelection() }
            } else {
                ActionButton(DiscoverToolbarIcons.CheckmarkCircle, "Select Items") {
                    state.isSelectMode = true
                }
                // Selects every filtered result and enters select mode in a single click.
                ActionButton(DiscoverToolbarIcons.CheckmarkCircle, "Select All") {
                    state.selectAll(filteredResults)
                    state.isSelectMode = true
                }
            }
            }
        }
    }
}
