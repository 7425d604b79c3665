package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorPreviewState
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator

/**
 * Entry points for the curated-list settings pages. [state] is passed on to the editor page.
 */
internal object ListPages {
    /**
     * Passes no existing definition to the editor, unlike edit; state, when given, is forwarded
     * unchanged.
     */
    fun newList(deps: ListsDeps, navigator: SettingsPaneNavigator, state: CuratedEditorPreviewState? = null): SettingsPage =
        editorPage(deps, existing = null, navigator = navigator, state = state)

    /** Routes into the editor preloaded with [listId]'s definition for editing. */
    fun edit(deps: ListsDeps, listId: String, navigator: SettingsPaneNavigator, state: CuratedEditorPreviewState? = null): SettingsPage =
        editorPage(deps, existing = deps.store.list(listId), navigator = navigator, state = state)

    /** Routes into [listId]'s detail page. */
    fun detail(deps: ListsDeps, listId: String, navigator: SettingsPaneNavigator): SettingsPage =
        listDetailPage(deps, listId, navigator)
}
