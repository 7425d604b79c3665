package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.lists.CuratedMediaType

/**
 * Suspends until the genres lookup finishes; its exceptions propagate to the caller uncaught.
 */
internal suspend fun loadGenres(lookup: CuratedLookup, media: CuratedMediaType) { lookup.genres(media) }
