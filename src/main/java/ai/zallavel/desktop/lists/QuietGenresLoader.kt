package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.lists.CuratedMediaType

import kotlinx.coroutines.CoroutineScope

/**
 * Unlike loadGenres, the lookup is wrapped in quietly, using this scope as receiver.
 */
internal suspend fun CoroutineScope.loadGenresQuietly(
    lookup: CuratedLookup,
    media: CuratedMediaType,
) { quietly { lookup.genres(media) } }
