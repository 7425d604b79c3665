package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedEditorTarget
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedList
import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content of the filter bar's settings card: one pill per filter kind (plus
 * the add picker when editable), then the per-filter and sort errors.
 */
@Composable
private fun ColumnScope.filterBarContent(
  kinds: List<CuratedFilterKind>,
  canEdit: Boolean,
  editor: CuratedListEditor,
  lookup: CuratedLookup,
  list: CuratedList,
  holder: ListDetailHolder,
) {
  Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
    // With no kinds, nothing filters the list, so every item of the editor's media type matches;
    // only editors are told to add a filter.
    if (kinds.isEmpty()) {
      Text(
        text = if (canEdit) "No filters yet, so every ${editor.mediaType.noun} matches. Add one to narrow the list." else "Every ${editor.mediaType.noun}",
        color = Mac.colors.tertiaryText,
        style = MacType.callout,
      )
    }

    FlowLayout(verticalSpacing = MacTokens.Spacing.sm) {
      kinds.forEach { kind ->
        val pillId = remember(lookup) { { k: CuratedFilterKind, id: Int -> pillLabelFor(lookup, k, id) } }
        // A pill counts as changed when its chips or group label differ from the saved list.
        val changed = kind.chips(editor.filter, remember(lookup) { { k: CuratedFilterKind, id: Int -> chipLabelFor(lookup, k, id) } }) !=
          kind.chips(list.filter, remember(lookup) { { k: CuratedFilterKind, id: Int -> chipLabelFor(lookup, k, id) } }) ||
          kind.groupLabel(editor.filter) != kind.groupLabel(list.filter)
        // The clear action is holder::commit, remembered per holder so each pill keeps the same
        // reference across recompositions.
        FilterPill(
          kind = kind, editor = editor, pillLabelFor = pillId, changed = changed,
          canEdit = canEdit,
          clearAction = remember(holder) { holder::commit },
        )
      }
      // The picker receives the set of kinds already shown as pills. It appears only when editing
      // is allowed.
      if (canEdit) AddFilterPicker(editor, kinds.toSet())
    }

    (kinds.filter { it != editor.openKind })
      .forEach { kind -> editor.error(CuratedEditorTarget.Filter(kind))?.let { ListsFieldError("${kind.label}: $it") } }
    // The sort error always comes last, below any per-filter errors; errors for editor.openKind
    // are left out of that list.
    ListsFieldError(editor.error(CuratedEditorTarget.Sort))
  }
}
