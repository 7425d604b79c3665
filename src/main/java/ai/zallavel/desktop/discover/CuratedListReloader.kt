package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.PipelineCuratedListStore

/**
 * `CuratedListsSection`'s body that reloads the curated list store.
 */
class CuratedListReloader(private val listStore: PipelineCuratedListStore) {
	suspend fun reload() {
		// Reloads the whole store rather than one list's items.
		listStore.load()
	}
}
