package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor

/**
 * Binds [CuratedListEditor.setReleasedRecent] of [editor] as a toggle callback.
 */
internal fun releasedRecentSetter(editor: CuratedListEditor): (Boolean) -> Unit = editor::setReleasedRecent
