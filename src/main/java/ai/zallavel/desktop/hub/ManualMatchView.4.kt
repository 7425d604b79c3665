package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.ManualMatchInfo
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private fun applyMatch(
    selectedResult: TMDBSearchResult?,
    info: ManualMatchInfo,
    onSelect: (TMDBSearchResult, ParsedInfo) -> Unit,
    seasonOverride: MutableState<String>,
    episodeOverride: MutableState<String>,
) {
    // With no selected result, nothing is applied and onSelect is never called.
    selectedResult?.let { result ->
        // Apply season/episode overrides to parsed info
        var overrideInfo = info.parsedInfo
        // Only a positive integer replaces the parsed season. Blank, non-numeric, zero or negative
        // text keeps it, so "3" gives season 3 and "0" leaves it unchanged.
        seasonOverride.value.toIntOrNull()?.let { s ->
            if (s > 0) overrideInfo = overrideInfo.copy(season = s)
        }
        // Same rule for the episode, checked independently of the season override.
        episodeOverride.value.toIntOrNull()?.let { e ->
            if (e > 0) overrideInfo = overrideInfo.copy(episode = e)
        }
        onSelect(result, overrideInfo)
    }
}


@Composable
private fun RowScope.ManualMatchButtons(
    onCancel: () -> Unit,
    selectedResult: TMDBSearchResult?,
    info: ManualMatchInfo,
    seasonOverride: MutableState<String>,
    episodeOverride: MutableState<String>,
    onSelect: (TMDBSearchResult, ParsedInfo) -> Unit,
    selectedResultID: MutableState<Int?>,
    shadow: Modifier,
) {
    SolidButton(
        text = "Cancel", onClick = onCancel, modifier = shadow
    )
    // Enablement follows selectedResultID, but applyMatch reads selectedResult, so a click while
    // that is null does nothing.
    SolidButton(
        text = "Apply Match", onClick = {
            applyMatch(
                selectedResult,
                info,
                onSelect,
                seasonOverride,
                episodeOverride
            )
        },
        modifier = shadow,
        button = SolidButtonKind.Prominent,
        isEnabled = selectedResultID.value != null
    )
}
