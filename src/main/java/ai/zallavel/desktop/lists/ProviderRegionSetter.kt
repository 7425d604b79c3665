package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor

/**
 * Binds [CuratedListEditor.setProviderRegion] of [editor] as a region callback.
 */
internal fun providerRegionSetter(editor: CuratedListEditor): (String) -> Unit = editor::setProviderRegion
