package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor

/**
 * The value goes to the editor unchecked, so empty or blank strings pass through.
 */
internal fun applyCertificationCountry(editor: CuratedListEditor, value: String) {
    editor.setCertificationCountry(value)
}
