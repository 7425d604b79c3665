package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.desktop.components.MacScrollbar
import ai.zallavel.desktop.components.scrollFade
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.UUID
import kotlin.collections.IndexedValue

/**
 * Content of the results viewport: the scrollable column of rows with the optional
 * shared failure banner, the scrollbar and the floating action bar.
 *
 * The result `Column` takes the viewport height (`BoxWithConstraints.maxHeight`) as its
 * minimum height so it still fills the viewport when content is short, and scrolls
 * when it is taller.
 */
@Composable
private fun BoxWithConstraintsScope.ResultsAreaContent(
    scroll: ScrollState,
    coordinator: RenamerCoordinator,
    hub: HubSettings,
    onOpenSettings: () -> Unit,
    shared: Pair<String, Int>?,
    items: List<IndexedValue<BeforeAfterItem>>,
    lastId: UUID?,
    onRowClick: () -> Unit,
    selectedState: State<Set<Int>>,
) {
    // Read the viewport height here, outside the Column: inside verticalScroll the height is
    // unbounded, so it can't be measured there.
    val viewport = maxHeight
    Column(
        modifier = Modifier
            .fillMaxSize()
            .scrollFade(scroll)
            .verticalScroll(scroll)
            .heightIn(min = viewport),
    ) {
        // The shared reason is shown once above all rows, and every row then gets reasonShownAbove
        // = true.
        shared?.let { (reason, count) ->
            SharedFailureBanner(reason, count)
        }
        // Selection is keyed by the IndexedValue offset, not by item id.
        for ((offset, item) in items) {
            ResultListRow(
                coordinator = coordinator,
                item = item,
                offset = offset,
                isSelected = selectedState.value.contains(offset),
                isLast = item.id == lastId,
                reasonShownAbove = shared != null,
                preferredLanguage = hub.preferredLanguageForBadges,
                selected = selectedState.value,
                onPrimaryClick = remember(onRowClick, item, coordinator, offset) {
                    { shift: Boolean, command: Boolean ->
                        onRowClick()
                        // Completed items are not selectable.
                        if (item.state != ProcessingState.completed) {
                            select(coordinator, offset, shift, command)
                        }
                    }
                },
            )
        }
        // With no rows the spacer is left out, so an empty list adds no trailing gap.
        if (items.isNotEmpty()) {
            Spacer(Modifier.height(HubTokens.Dimension.rowsBottomSpacer))
        }
    }
    // The scrollbar and action bar sit outside the scrolling Column, so they stay fixed while rows
    // scroll.
    MacScrollbar(
        scroll,
        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
    FloatingActionBar(
        coordinator,
        hub,
        onOpenSettings,
        Modifier.padding(
            start = MacTokens.Spacing.sm,
            end = MacTokens.Spacing.sm,
            bottom = MacTokens.Spacing.base,
        ),
    )
}
