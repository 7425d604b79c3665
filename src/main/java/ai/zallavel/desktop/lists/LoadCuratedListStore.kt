package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListStore

/** Fire one store load. */
suspend fun loadCuratedListStore(store: CuratedListStore) {
    // No catch here, so load failures propagate to the caller.
    store.load()
}
