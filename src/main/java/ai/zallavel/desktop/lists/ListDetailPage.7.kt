package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedChipGroups
import ai.zallavel.core.lists.CuratedFilterChip
import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListFilter
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

// Read-only view of a list filter: its label, its chip groups per side and a note
// that only the owner may edit them.
@Composable
private fun ReadOnlyFilter(
  kind: CuratedFilterKind,
  filter: CuratedListFilter,
  name: (CuratedFilterKind, Int) -> String,
) {
  val c = Mac.colors
  val groups = CuratedChipGroups(kind.chips(filter, name))
  Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
    // Only this header row gets the read-only semantics; the side headings and chips below keep
    // their defaults.
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
      modifier = Modifier.semantics { readOnlyFilterSemantics() },
    ) {
      MacGlyph(ListsGlyphs.symbol(kind), color = c.primaryText, size = MacTokens.IconSize.sm)
      Text(kind.groupLabel(filter), color = c.primaryText, style = MacType.bodySemibold)
    }
    groups.sides.forEach { (side, chips) ->
      Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        // Each side's heading carries its chip count, so three chips add " · 3" after the heading.
        ListsFieldLabel("${side.heading} · ${chips.size}")
        FlowLayout(horizontalSpacing = MacTokens.Spacing.xs) { ReadOnlyFilterChips(chips) }
      }
    }
    Text(
      text = "Only the list’s owner can change its filters.",
      style = MacType.callout,
      color = c.tertiaryText,
    )
  }
}

/**
 * Screen readers announce the header as a disabled button carrying the read-only hint, so the
 * filter reads as a control that can't be changed rather than as plain text.
 */
private fun SemanticsPropertyReceiver.readOnlyFilterSemantics() {
  contentDescription = ListsCopy.ReadOnlyHint
  role = Role.Button
  disabled()
}

@Composable
private fun ReadOnlyFilterChips(chips: List<CuratedFilterChip>) {
  val c = Mac.colors
  // Selection shows twice, as a check mark after the label and as the selected fill, so it doesn't
  // rest on colour alone.
  chips.forEach { chip ->
    val label = if (chip.selected) "${chip.label} ✓" else chip.label
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdMinus),
      modifier =
        Modifier.clip(CircleShape)
          .background(if (chip.selected) c.selectedFill else c.chipFill)
          .padding(horizontal = MacTokens.Spacing.md, vertical = MacTokens.Spacing.xsPlus),
    ) {
      // Chips without a glyph show only their label; this null check keeps the !! below from
      // throwing.
      if (chip.glyph != null) {
        MacGlyph(chip.glyph!!, color = c.secondaryText, size = MacTokens.IconSize.caption)
      }
      Text(
        text = label,
        color = c.primaryText,
        style = MacType.caption.copy(fontWeight = FontWeight.SemiBold),
      )
    }
  }
}
