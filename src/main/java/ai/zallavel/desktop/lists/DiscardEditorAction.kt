package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor

/**
 * Discard callback; each call forwards to editor.discard() with no checks of its own.
 */
internal class DiscardEditorAction(private val editor: CuratedListEditor) : () -> Unit {
    override fun invoke() = editor.discard()
}
