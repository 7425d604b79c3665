package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.pipeline.setListsOpenNewList
import ai.zallavel.desktop.shell.SettingsCategory
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

@Composable
internal fun CuratedListsSection(
    state: DiscoverState,
    pageInset: Dp,
    pageTrailingInset: Dp,
    isInWatchlist: (TMDBSearchResult) -> Boolean,
    open: (TMDBSearchResult) -> Unit,
) {
    val store = PipelineUi.curatedListStore
    val scope = rememberCoroutineScope()
    // Counts emissions from store.changes and restarts from zero if a different store is passed.
    val revision by produceState(0, store) { store.changes.collect { value += 1 } }
    // Reading the revision recomposes this section whenever the store reports a change.
    revision
    val lists = store.pinnedLists
    // Falls back to the first pinned list when the selected ID is null or matches no pinned list,
    // so activeList is null only when nothing is pinned.
    val activeList = lists.firstOrNull { it.id == state.selectedListID } ?: lists.firstOrNull()

    // Unit key: load runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) { store.load() }
    // Keyed on the list ID so selecting another list loads its items; nothing loads while no list
    // is pinned.
    LaunchedEffect(activeList?.id) { activeList?.id?.let { store.loadItems(it) } }

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        if (activeList != null) {
            val pageHorizontalPadding = Modifier
                .padding(start = pageInset, end = pageTrailingInset)

            DiscoverSectionHeader(
                title = "Your lists",
                pins = lists.map { it.id to it.name },
                selectedPinnedID = activeList.id,
                onPinnedSelected = remember(state) { { value -> headerActionFor(state, value) } },
                modifier = pageHorizontalPadding,
            )

            val movies = store.items(activeList.id)
            if (movies.isNotEmpty()) {
                // Keying on the list ID keeps remembered row state from carrying over when another
                // list is selected.
                key("list-${activeList.id}") {
                    DiscoverPosterRow(
                        movies = movies,
                        isInWatchlist = isInWatchlist,
                        open = open,
                    )
                }
            } else {
                RowPlaceholder(
                    region = state.selectedRegion,
                    loaded = store.hasItems(activeList.id),
                    failure = store.itemsFailure(activeList.id)?.let(::CuratedListLoadFailure),
                    what = activeList.name,
                    emptyText = "Nothing matches ${activeList.name} right now.",
                    retry = remember(scope, store, activeList) {
                        {
                            scope.launch { retryCuratedList(store, activeList) }
                        }
                    },
                )
            }
        } else if (store.lists.isEmpty()) {
            val pageHorizontalPadding = Modifier
                .padding(start = pageInset, end = pageTrailingInset)

            DiscoverSectionHeader(
                title = "Your lists",
                pins = emptyList(),
                selectedPinnedID = "",
                onPinnedSelected = remember { { value -> emptyHeaderAction(value) } },
                modifier = pageHorizontalPadding,
            )

            val loadFailure = store.loadFailure
            if (loadFailure != null) {
                RowPlaceholder(
                    region = state.selectedRegion,
                    loaded = false,
                    failure = CuratedListLoadFailure(loadFailure),
                    what = "your lists",
                    retry = remember(scope, store) {
                        {
                            scope.launch { reloadCuratedLists(store) }
                        }
                    },
                )
            } else if (!store.hasLoaded && !store.isDemo) {
                RowPlaceholder(
                    region = state.selectedRegion,
                    loaded = false,
                    failure = null,
                    what = "your lists",
                    retry = remember { {} },
                )
            } else {
                // Reached once loading finished with no lists, or in demo mode.
                BrowseCard(
                    icon = "list.bullet.rectangle",
                    title = "Lists you make show up here",
                    subtitle = "A list saves a filter and keeps its titles up to date.",
                    modifier = pageHorizontalPadding,
                    showsChevron = false,
                    actionTitle = "New List",
                    action = remember {
                        {
                            // The new-list flag is set before the Settings screen opens on Lists.
                            PipelineUi.settings.setListsOpenNewList(true)
                            PipelineUi.shellModel.openSettings(SettingsCategory.Lists)
                        }
                    },
                )
            }
        }
    }
}
