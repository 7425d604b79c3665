package ai.zallavel.desktop.detail

import ai.zallavel.core.viewmodels.SeasonDetailViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Season change collector: on a change that targets this series (or an
 * unspecified change), refreshes the searching state and (re)loads the Plex
 * episode tags.
 */
internal class SeasonChangeCollector(
    private val viewModel: SeasonDetailViewModel,
    private val scope: CoroutineScope,
    private val state: SeasonPageState,
) : FlowCollector<Set<Int>?> {
    override suspend fun emit(value: Set<Int>?) {
        // A null set means an unspecified change and is treated as affecting this series.
        if (value == null || value.contains(viewModel.seriesId)) {
            viewModel.loadSearchingState()
            // The tag load runs separately, so emit returns without waiting; plexDataLoaded flips
            // only after it finishes.
            scope.launch {
                viewModel.loadPlexEpisodeTags()
                state.plexDataLoaded.value = true
            }
        }
    }
}
