package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.CuratedListRef
import ai.zallavel.core.pipeline.PipelineCuratedListStore

/**
 * `CuratedListsSection`'s body that loads the items of the shown curated list.
 */
class CuratedListItemsLoader(private val listStore: PipelineCuratedListStore, private val shownList: CuratedListRef) {
	suspend fun load() {
		// Only the list's id reaches the store; other fields of shownList are ignored.
		listStore.loadItems(shownList.id)
	}
}
