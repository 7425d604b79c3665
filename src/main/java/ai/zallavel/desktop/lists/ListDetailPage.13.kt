package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.desktop.components.GlassCircle
import ai.zallavel.desktop.components.PlainButton
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.shell.SettingsLeaveGuards
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

@Composable
private fun ListDetailHeaderPinButton(
    label: String,
    store: CuratedListStore,
    list: CuratedList,
    pinned: Boolean,
    editor: CuratedListEditor,
    colors: MacPalette,
) {
    // The click writes the flipped pin to the store and mirrors it into the editor. `pinned` is a
    // remember key so the lambda is rebuilt after each toggle; otherwise it would keep flipping
    // from a stale value.
    GlassCircle(
        diameter = MacTokens.Chrome.circleDiameter,
        contentDescription = label,
        onClick = remember(store, list, pinned, editor) { { store.setPinned(list.id, !pinned); editor.adoptPin(!pinned) } },
    ) { ListDetailHeaderPinToggle(pinned, colors, it) }
}

private fun DisposableEffectScope.ListDetailContentEffect(
    holder: ListDetailHolder,
    canEdit: Boolean,
): DisposableEffectResult {
    val save = ListDetailContentSave(holder)
    // Read-only views register no save with the leave guard; the same save instance still goes to
    // the dispose result.
    if (canEdit) SettingsLeaveGuards.setSave(save)
    return ListDetailContentOnDispose(save)
}

private fun listDetailContentIdentityA(x: Int): Int = x

private fun listDetailContentIdentityB(x: Int): Int = x

private fun SemanticsPropertyReceiver.listDetailContentDescription() {
    contentDescription = "Unsaved changes"
}

@Composable
private fun RowScope.ListDetailContentSaveHint(editor: CuratedListEditor) {
    ListsFormHint(
        buildString {
            append("Unsaved changes. ")
            // Without an editor hint this falls back to Ctrl+S; a hint "Cmd+S" gives "Unsaved
            // changes. Cmd+S to save the list."
            append(
                editor.saveHint?.let { "$it to save the list." }
                    ?: "Press Ctrl+S to save the list.",
            )
        },
    )
}

@Composable
private fun RowScope.ListDetailContentFooterButtons(
    editor: CuratedListEditor,
    holder: ListDetailHolder,
) {
    PlainButton(
        label = "Discard",
        onClick = remember(editor) { ListDetailDiscardAction(editor) },
    )
    // Busy spinner while the save runs.
    if (editor.state.collectAsState().value.isSaving) Spinner()
    SolidButton(
        label = "Save List",
        kind = SolidButtonKind.Prominent,
        enabled = editor.canSave,
        onClick = remember(holder) { ListDetailSaveAction(holder) },
    )
}
