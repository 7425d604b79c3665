package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListStore

/**
 * Suspends the caller while the store loads the items for list.id.
 */
private suspend fun loadSavedItems(store: CuratedListStore, list: CuratedList) {
    store.loadItems(list.id)
}
