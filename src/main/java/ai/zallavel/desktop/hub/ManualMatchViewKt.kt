package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.HubSheetType
import ai.zallavel.desktop.theme.Mac
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

@Composable
private fun MediaKindSegment(
    title: String,
    isSelected: Boolean,
    width: Dp,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Remembered so the same source is kept across recompositions of this segment.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .semantics { mediaKindSelectedSemantics(isSelected, this) }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (isSelected) colors.onFill else colors.ink(0.6f),
            maxLines = 1,
            style = HubSheetType.bodySemibold,
        )
    }
}

// Trims leading and trailing tabs and space-separator characters.
private fun String.trimmingSwiftWhitespaces(): String {
    // Trims only tabs and Unicode space separators (category Zs), so newlines and carriage returns
    // are kept. An empty or all-blank string yields "".
    var start = 0
    var end = length - 1
    var startTrimmed = false

    while (start <= end) {
        // The start is scanned first, then the end, both in one loop.
        val candidate = if (!startTrimmed) this[start] else this[end]
        val isWhitespace = candidate == '\t' ||
            Character.getType(candidate) == Character.SPACE_SEPARATOR.toInt()
        if (!startTrimmed) {
            if (isWhitespace) {
                start += 1
            } else {
                // Once a non-blank character is found at start, the end scan can't go past it, so
                // end stays at least start.
                startTrimmed = true
            }
        } else {
            if (isWhitespace) {
                end -= 1
            } else {
                // Stop at the first non-blank character from the end; nothing between start and
                // end is inspected.
                break
            }
        }
    }

    // End is inclusive, so one is added for substring. For " \tab " this gives start = 2, end = 3,
    // and the result "ab". When every character is blank, start passes end and the result is
    // empty.
    return substring(start, end + 1)
}

private fun getSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value

private fun setSearchQuery(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

private fun getMediaKind(mediaKind: MutableState<TMDBMediaKind>): TMDBMediaKind = mediaKind.value

private fun setMediaKind(mediaKind: MutableState<TMDBMediaKind>, value: TMDBMediaKind) {
    mediaKind.value = value
}

private fun getSearchResults(searchResults: MutableState<List<TMDBSearchResult>>): List<TMDBSearchResult> =
    searchResults.value

private fun setSearchResults(searchResults: MutableState<List<TMDBSearchResult>>, value: List<TMDBSearchResult>) {
    searchResults.value = value
}

private fun getSearchFailed(searchFailed: MutableState<Boolean>): Boolean = searchFailed.value

private fun setSearchFailed(searchFailed: MutableState<Boolean>, value: Boolean) {
    searchFailed.value = value
}

private fun getSelectedResultId(selectedResultId: MutableState<Int?>): Int? = selectedResultId.value

private fun setSelectedResultId(selectedResultId: MutableState<Int?>, value: Int?) {
    selectedResultId.value = value
}

private fun getIsSearching(isSearching: MutableState<Boolean>): Boolean = isSearching.value

private fun setIsSearching(isSearching: MutableState<Boolean>, value: Boolean) {
    isSearching.value = value
}

private fun getSeasonOverride(seasonOverride: MutableState<String>): String = seasonOverride.value

private fun setSeasonOverride(seasonOverride: MutableState<String>, value: String) {
    seasonOverride.value = value
}

private fun getEpisodeOverride(episodeOverride: MutableState<String>): String = episodeOverride.value

private fun setEpisodeOverride(episodeOverride: MutableState<String>, value: String) {
    episodeOverride.value = value
}

private fun getBeforeAfter(beforeAfter: State<List<BeforeAfterItem>>): List<BeforeAfterItem> = beforeAfter.value

private fun getMediaKindPickerOffset(offset: State<Dp>): Dp = offset.value

private fun SemanticsPropertyReceiver.applyHeadingSemantics() {
    heading()
}

private fun onSearchQueryChanged(searchQuery: MutableState<String>, value: String) {
    setSearchQuery(searchQuery, value)
}

private fun onMediaKindChanged(mediaKind: MutableState<TMDBMediaKind>, value: TMDBMediaKind) {
    setMediaKind(mediaKind, value)
}

private fun onSeasonOverrideChanged(seasonOverride: MutableState<String>, value: String) {
    setSeasonOverride(seasonOverride, value)
}

private fun onEpisodeOverrideChanged(episodeOverride: MutableState<String>, value: String) {
    setEpisodeOverride(episodeOverride, value)
}

private fun SemanticsPropertyReceiver.applyHiddenSemantics() {
    hideFromAccessibility()
}

/**
 * The value is a non-null Int, so this path can select a result but never clear the selection.
 */
private fun onSelectedResultChanged(selectedResultId: MutableState<Int?>, value: Int) {
    setSelectedResultId(selectedResultId, value)
}
