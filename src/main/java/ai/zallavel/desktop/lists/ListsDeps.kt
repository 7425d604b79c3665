package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.lists.CuratedLookup
import kotlinx.coroutines.CoroutineScope

/**
 * The dependencies the curated-lists surface needs — the store, the lookup, and the coroutine scope the
 * surface launches its background work on.
 */
class ListsDeps(
    val store: CuratedListStore,
    val lookup: CuratedLookup,
    val scope: CoroutineScope,
)
