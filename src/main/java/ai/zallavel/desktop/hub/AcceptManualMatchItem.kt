package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.ManualMatchInfo
import ai.zallavel.core.rename.ParsedInfo
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.tmdb.TMDBSearchResult

/**
 * Only info.id identifies the item; the caller's edited ParsedInfo goes with the chosen match.
 */
suspend fun acceptManualMatchItem(
    coordinator: RenamerCoordinator,
    info: ManualMatchInfo,
    modifiedParsedInfo: ParsedInfo,
    selectedMatch: TMDBSearchResult
) {
    coordinator.acceptManualMatch(info.id, modifiedParsedInfo, selectedMatch)
}
