package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListEditor
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility

@Composable
private fun ColumnScope.FilterPillPanel(
    kind: CuratedFilterKind,
    editor: CuratedListEditor,
    canEdit: Boolean,
    name: (CuratedFilterKind, Int) -> String,
) {
    FilterPanelContent(kind, editor, canEdit, name)
}

/** Hides the left-out badge from accessibility services. */
private fun SemanticsPropertyReceiver.`hideBadgeFromAccessibility`() {
  hideFromAccessibility()
}

private fun SemanticsPropertyReceiver.`filterPanelCountDescription`() {
  // The same fixed phrase is announced whatever the count is.
  contentDescription = "Counting the titles"
}

private fun SemanticsPropertyReceiver.`readOnlyFilterHeading`() {
  heading()
}

@Composable
private fun ReadOnlyFilterChips(chips: List<CuratedFilterChip>) {
  // Chips render in list order, and an empty list renders nothing.
  chips.forEach { SavedValueChip(it) }
}

private fun SemanticsPropertyReceiver.`savedValueChipDescription`(
    chip: CuratedFilterChip,
) {
  // Excluded chips get an "Excludes" prefix so a screen reader tells them apart from included
  // chips with the same label.
  contentDescription = when {
    chip.isExcluded -> "Excludes ${chip.label}"
    else -> chip.label
  }
}

private fun SemanticsPropertyReceiver.`titlesSectionHeading`() {
  heading()
}
