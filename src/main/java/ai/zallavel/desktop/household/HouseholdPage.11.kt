package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.HouseholdGlyphs
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Uses the icon action's label as its accessibility description. */
private fun SemanticsPropertyReceiver.iconActionDescription(label: String) {
    // Accessibility services such as screen readers announce this text for the element, so the
    // label must read as a spoken name.
    contentDescription = label
}

@Composable
private fun AddMemberButton(addMember: () -> Unit) {
    SolidButton(
        label = "Add Member",
        onClick = addMember,
        kind = SolidButtonKind.Prominent,
        size = SolidButtonSize.Small,
        leading = HouseholdGlyphs.personBadgePlus,
    )
}

// Selects the roster member with the given id.
private fun selectMember(selection: HouseholdSelection, memberId: String) {
    // Assignment replaces any earlier selection; the id is stored as given, unchecked against the
    // roster.
    selection.selection = RosterSelection.Member(memberId)
}
