package ai.zallavel.desktop.hub

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.rename.ManualMatchInfo
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

// Sheet for searching TMDB and picking a match by hand: sets up the search state, runs the
// debounced search effect and hands the content to the sheet frame.
@Composable
fun ManualMatchView(
    coordinator: RenamerCoordinator,
    info: ManualMatchInfo,
    onSelect: (TMDBSearchResult, ParsedInfo) -> Unit,
    onCancel: () -> Unit,
)
{
    val colors = Mac.colors
    // Keyed on info, so opening the sheet for another item resets every field below to that item's
    // parsed values.
    val searchQuery = remember(info) { mutableStateOf(info.parsedInfo.title) }
    val mediaKind = remember(info) {
        mutableStateOf(
            if (info.parsedInfo.mediaType == MediaType.movie) TMDBMediaKind.MOVIE
            else TMDBMediaKind.SERIES,
        )
    }
    val searchResults = remember(info) { mutableStateOf(emptyList<TMDBSearchResult>()) }
    val searchFailed = remember(info) { mutableStateOf(false) }
    val selectedResultID = remember(info) { mutableStateOf<Int?>(null) }
    val isSearching = remember(info) { mutableStateOf(false) }
    // Blank when the parsed info has no season, so the field starts empty rather than showing
    // "null".
    val seasonOverride = remember(info) { mutableStateOf(info.parsedInfo.season?.toString() ?: "") }
    val episodeOverride = remember(info) { mutableStateOf(info.parsedInfo.episode?.toString() ?: "") }
    val beforeAfter = coordinator.beforeAfter.collectAsState()

    // Derived on each recomposition, so a new result list without the chosen id leaves nothing
    // selected.
    val selectedResult = readSearchResults(searchResults).firstOrNull { result ->
        result.id == readSelectedResultId(selectedResultID)
    }
    val beforeAfterItem = readBeforeAfter(beforeAfter).getOrNull(info.id)
    // Falls back to the parsed title when there is no before/after entry for this item.
    val originalFilename = beforeAfterItem?.beforeURL?.name ?: info.parsedInfo.title

    // Keyed on query and kind so that either change restarts the debounce and search.
    LaunchedEffect(readSearchQuery(searchQuery), readMediaKind(mediaKind)) {
        val query = readSearchQuery(searchQuery).trimmingSwiftWhitespaces()
        // A blank query clears results and the error flag without sending a request.
        if (query.isEmpty()) {
            writeSearchResults(searchResults, emptyList())
            writeSearchFailed(searchFailed, false)
            return@LaunchedEffect
        }

        try {
            // Debounce: a change to the query or kind cancels this effect before the request
            // fires, so fast typing does not send a request for every keystroke.
            delay(SEARCH_DEBOUNCE_MILLIS)
            writeIsSearching(isSearching, true)
            val results = coordinator.searchForManualMatch(readSearchQuery(searchQuery), readMediaKind(mediaKind))
            writeSearchResults(searchResults, results)
            writeSearchFailed(searchFailed, false)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            AppLogger.error("Manual match search failed: ${error.message ?: error.toString()}")
            writeSearchResults(searchResults, emptyList())
            writeSearchFailed(searchFailed, true)
        }
        writeIsSearching(isSearching, false)
    }

    HubSheetFrame(
        width = HubSheetTokens.Modal.extraLargeWidth,
        height = HubSheetTokens.Modal.manualMatchHeight,
    ) {
        ManualMatchContent(
            colors = colors,
            originalFilename = originalFilename,
            mediaKind = mediaKind,
            searchQuery = searchQuery,
            seasonOverride = seasonOverride,
            episodeOverride = episodeOverride,
            selectedResultID = selectedResultID,
            isSearching = isSearching,
            searchResults = searchResults,
            searchFailed = searchFailed,
            onCancel = onCancel,
            selectedResult = selectedResult,
            info = info,
            onSelect = onSelect,
        )
    }
}

private const val SEARCH_DEBOUNCE_MILLIS: Long = 300
