package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.components.PlainButton
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.shell.SettingsLeaveGuards
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading

/** Page body of the list editor. */
@Composable
private fun editorPageBody(holder: ListEditorHolder) {
    ListEditorContent(holder)
}

/**
 * Publishes the editor's save action to the shell leave guards.
 * Cleared on dispose so a stale save can't fire from another tab.
 */
private fun DisposableEffectScope.listEditorLeaveGuard(holder: ListEditorHolder): DisposableEffectResult {
    // Kept in one val so setSave and clearSave receive the same instance; a new lambda built in
    // onDispose would be a different object.
    val save: () -> Unit = { holder.save() }
    SettingsLeaveGuards.setSave(save)
    return onDispose { SettingsLeaveGuards.clearSave(save) }
}

private fun filtersTopChanged(holder: ListEditorHolder, c: androidx.compose.ui.layout.LayoutCoordinates) {
    // The float offset is truncated toward zero, so 120.7 px is stored as 120.
    holder.filtersCardTop = c.positionInParent().y.toInt()
}

/** Footer hint shown while the list has unsaved changes. */
@Composable
private fun listEditorFooterHint(editor: CuratedListEditor) {
    if (editor.isDirty) {
        // A hint of "Ctrl+S" reads "Unsaved changes. Ctrl+S to save it."; a null hint leaves only
        // "Unsaved changes".
        ListsFormHint(
            editor.saveHint?.let { "Unsaved changes. $it to save it." } ?: "Unsaved changes",
        )
    }
}

/** Footer buttons: discard (when dirty), saving spinner and save. */
@Composable
private fun listEditorFooterButtons(editor: CuratedListEditor, holder: ListEditorHolder) {
    if (editor.isDirty) {
        PlainButton(
            "Discard",
            remember(editor) { editor::discardChanges },
        )
    }
    // Collected as state so the spinner appears and disappears as isSaving changes.
    val isSaving = editor.state.collectAsState().value.isSaving
    if (isSaving) Spinner()
    SolidButton(
        "Save List",
        remember(holder) { holder::save },
        kind = SolidButtonKind.Prominent,
        enabled = editor.canSave,
    )
}

// ── Shared formatting / chrome ──────────────────────────────────────


/** Semantics for card headings: marks the node as a heading. */
private val listsContent_cardHeadingSemantics: SemanticsPropertyReceiver.() -> Unit = { heading() }

/** Semantics for the name-card media type cell. */
private val nameCardTypeDescription: SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "Type"
}

/** Semantics for the name-card media type cell once the type is locked. */
@Composable
private fun nameCardLockedDescription(editor: CuratedListEditor): SemanticsPropertyReceiver.() -> Unit = remember(editor) {
    {
        // The label is read each time the semantics block runs, so a later media type change still
        // shows.
        contentDescription = "Type: ${editor.mediaType.label}, locked"
    }
}
