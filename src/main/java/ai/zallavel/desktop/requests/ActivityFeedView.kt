package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.ActivityEventFilterHelper
import ai.zallavel.core.pipeline.ActivityFilter
import ai.zallavel.core.pipeline.WatchlistVisibility
import ai.zallavel.core.pipeline.visibleWatchlistItems
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.OrgoPageHeader
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.detail.watchlistDetailPage
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

/** The Activity page — day-grouped pipeline updates. */
@Composable
fun ActivityFeedView(
    navigator: SettingsPaneNavigator?,
    filters: ActivityFeedFilters = remember { ActivityFeedFilters() },
) {
    val pipeline = PipelineUi
    val household = pipeline.household
    val householdRevision = rememberHouseholdRevision()
    val events by pipeline.pipelineStatusEngine.eventsFlow.collectAsState()
    val allItems by pipeline.watchlistService.itemsFlow.collectAsState()
    val demoMode = pipeline.settings.isDemoMode

    val visibility = WatchlistVisibility.current(household, demoMode)
    val watchlistItems = visibleWatchlistItems(allItems, visibility)

    val activityFilter = filters.activityFilter
    val filterMember = filters.filterMember
    var filteredEvents = ActivityEventFilterHelper.filteredAndGrouped(
        events, watchlistItems, activityFilter, visibility,
    )
    // The member filter applies only when visibility allows it. An event without its own
    // addedByUserId falls back to the owner of its watchlist item, and an event with neither never
    // matches a chosen member.
    if (filterMember != null && visibility.canFilterByMember) {
        filteredEvents = filteredEvents.filter {
            (it.addedByUserId ?: ActivityEventFilterHelper.findItem(it, watchlistItems)?.addedByUserId) == filterMember
        }
    }
    // This is counted with ActivityFilter.all and no member filter, so an empty feed can be told
    // apart from a feed where the filters hide every row.
    val allUpdates = ActivityEventFilterHelper.filteredAndGrouped(
        events, watchlistItems, ActivityFilter.all, visibility,
    )

    // Ids present on first composition render instantly; only later arrivals animate in.
    val initialIds = remember { filteredEvents.map { it.id }.toSet() }

    Column(Modifier.fillMaxWidth()) {
        // Without a navigator the page renders its own inline header.
        if (navigator == null) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = MacTokens.Spacing.base),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Activity", style = MacType.pageTitle, color = Mac.colors.primaryText,
                    modifier = Modifier.semantics { heading() })
                Spacer(Modifier.weight(1f))
                // The member picker shows only when visibility permits member filtering and the
                // household has other members.
                ActivityFilterControls(filters, visibility.canFilterByMember && household.hasOtherMembers, householdRevision)
            }
        }

        // Both counts decide the content: the unfiltered total and the rows left after the type
        // and member filters.
        when (ActivityFeedContent.of(allUpdates.size, filteredEvents.size)) {
            // There is no filter to clear here, and the recovery button shows only in the filtered
            // case, so the callback does nothing.
            ActivityFeedContent.noActivity -> EmptyStateView(filtered = false, onShowAll = {})
            // Show All clears both the type filter and the member filter. Clearing only one could
            // leave the feed still empty.
            ActivityFeedContent.filteredOut -> EmptyStateView(filtered = true, onShowAll = {
                filters.activityFilter = ActivityFilter.all
                filters.filterMember = null
            })
            ActivityFeedContent.rows -> {
                val grouped = ActivityEventFilterHelper.groupedByDate(filteredEvents)
                Column(Modifier.fillMaxWidth().padding(bottom = MacTokens.Spacing.xl),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    grouped.forEachIndexed { index, section ->
                        if (grouped.size > 1) {
                            Text(
                                section.group.rawValue.uppercase(),
                                style = MacType.calloutSemibold,
                                color = Mac.colors.secondaryText,
                                modifier = Modifier.fillMaxWidth()
                                    .padding(start = MacTokens.Spacing.md, top = if (index == 0) MacTokens.Dimension.none else MacTokens.Spacing.sm)
                                    .semantics { heading() },
                            )
                        }
                        for (event in section.events) {
                            // Keying by event id ties each row's remembered entry animation to its
                            // event. An insertion or reorder then cannot hand one row's progress
                            // to another.
                            key(event.id) {
                                val item = ActivityEventFilterHelper.findItem(event, watchlistItems)
                                ActivityEventCard(
                                    event = event,
                                    item = item,
                                    modifier = Modifier
                                        .rowEnter(animates = event.id !in initialIds)
                                        .clickable(role = Role.Button) {
                                            // Opens the watchlist detail page for the event's item, if any.
                                            val navItem = ActivityEventFilterHelper.findItem(event, watchlistItems)
                                            // A click on an event with no matching watchlist item
                                            // does nothing, and so does a click when there is no
                                            // navigator.
                                            if (navItem != null) navigator?.push(watchlistDetailPage(navItem, navigator))
                                        },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A new row fades toward full opacity and scales 0.95→1.0 over 200ms. */
@Composable
private fun Modifier.rowEnter(animates: Boolean): Modifier {
    // Rows present at first composition start at 1 and draw fully at once. The remembered value
    // survives recomposition, so each row animates at most once.
    val progress = remember { Animatable(if (animates) 0f else 1f) }
    LaunchedEffect(Unit) {
        // The guard skips the tween for rows that already start at full progress.
        if (progress.value < 1f) progress.animateTo(1f, animationSpec = tween(200))
    }
    return graphicsLayer {
        val p = progress.value
        alpha = p
        // Scale rises linearly with progress: p = 0 gives 0.95, p = 0.5 gives 0.975, p = 1 gives
        // 1.0.
        val s = 0.95f + (1f - 0.95f) * p
        scaleX = s
        scaleY = s
        // The origin is the top centre, so a new row grows downward from its top edge instead of
        // from its middle.
        transformOrigin = TransformOrigin(0.5f, 0f)
    }
}

/**
 * The Activity page as a pushable [SettingsPage] for the Requests pane stack; its filter controls
 * ride the header's `trailing` slot.
 */
fun activityFeedPage(navigator: SettingsPaneNavigator): SettingsPage {
    // One filters instance is shared by the header's trailing controls and the body, so a picker
    // change there re-filters the feed below.
    val filters = ActivityFeedFilters()
    return SettingsPage(
        title = RequestsPanePage.activity.title,
        header = { back ->
            val household = PipelineUi.household
            val householdRevision = rememberHouseholdRevision()
            val visibility = WatchlistVisibility.current(household, PipelineUi.settings.isDemoMode)
            OrgoPageHeader(
                title = RequestsPanePage.activity.title,
                onBack = back,
                trailing = {
                    ActivityFilterControls(filters, visibility.canFilterByMember && household.hasOtherMembers, householdRevision)
                },
            )
        },
        content = { ActivityFeedView(navigator = navigator, filters = filters) },
    )
}

/** Activity-type filter plus, when shown, the household-member filter. */
@Composable
private fun ActivityFilterControls(
    filters: ActivityFeedFilters,
    showsMemberFilter: Boolean,
    householdRevision: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OrgoOptionPicker(
            selection = filters.activityFilter,
            options = ActivityFilter.entries.map { it to it.rawValue },
            onSelect = { filters.activityFilter = it },
            label = "Filter activity",
            prefix = "Show",
        )
        if (showsMemberFilter) {
            val memberOptions = buildList {
                // The null entry maps to a cleared member filter, which the feed treats as showing
                // everyone.
                add(null to "Everyone")
                addAll(PipelineUi.household.householdMembers.map { it.userId to it.chipLabel })
            }
            OrgoOptionPicker(
                selection = filters.filterMember,
                options = memberOptions,
                onSelect = { filters.filterMember = it },
                label = "Filter by household member",
                optionAccessibilityLabel = "Filter by household member",
            )
        }
    }
}

/** The no-activity onboarding copy, or the worded no-results copy when a filter hides every row;
 *  a Show All Updates recovery CTA when the filter is the cause. */
@Composable
private fun EmptyStateView(filtered: Boolean, onShowAll: () -> Unit) {
    val colors = Mac.colors
    Column(
        Modifier.fillMaxWidth().padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacGlyph(
            if (filtered) RequestsGlyphs.line3HorizontalDecreaseCircle else RequestsGlyphs.bellSlash,
            size = RequestsTokens.Size.iconJumbo,
            tint = colors.tertiaryText,
            modifier = Modifier.semantics { hideFromAccessibility() },
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            Text(
                if (filtered) "No Updates Match This Filter" else "No Activity Yet",
                style = MacType.title2Semibold, color = colors.primaryText,
            )
            Text(
                if (filtered) "The filter above hides every update." else "Updates appear here as your requests are found and added to your library.",
                textAlign = TextAlign.Center, style = MacType.body, color = colors.secondaryText,
            )
        }
        if (filtered) SolidButton(label = "Show All Updates", onClick = onShowAll)
    }
}
