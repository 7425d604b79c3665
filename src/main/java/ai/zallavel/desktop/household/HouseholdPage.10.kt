package ai.zallavel.desktop.household

import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Body of the identity card: the avatar picker, the name field with its save and
// cancel actions while editing, the name-taken note, the read-only name, and the
// rename button.
@Composable
private fun ColumnScope.identityCardContent(
    state: HouseholdPageState,
    household: HouseholdInfo,
    householdId: String,
    myName: String,
    colors: MacPalette,
    editing: MutableState<Boolean>,
    edited: MutableState<String>,
    nameTaken: MutableState<String?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar picker.
        IconPickerAvatar(
            icon = state.extras[household.userId]?.icon ?: "person.fill",
            size = HouseholdTokens.avatarLarge,
            iconSize = MacTokens.IconSize.lg,
            onPick = remember(state, householdId) {
                { value: String -> pickAvatar(state, householdId, value) }
            },
        )
        // Weight 1 gives this column all the width the avatar leaves, which keeps the Rename
        // button at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            if (isEditing(editing)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HouseholdTextField(
                        value = editedText(edited),
                        onValueChange = remember { { value: String -> onEditedChange(edited, value) } },
                        label = "Enter your name",
                        placeholder = "Enter your name",
                        modifier = Modifier.weight(1f),
                        onSubmit = remember(household, myName, state, householdId) {
                            // Only the four keys rebuild this action. The three state holders are
                            // passed as objects, so changing what they hold does not recreate it.
                            nameSubmitAction(household, myName, state, householdId, edited, editing, nameTaken)
                        },
                    )
                    IconAction(
                        icon = HubGlyphs.checkmarkCircleFill,
                        tint = colors.iconSuccess,
                        label = "Save name",
                        onClick = remember(household, myName, state, householdId) {
                            saveNameAction(household, myName, state, householdId, edited, editing, nameTaken)
                        },
                    )
                    // Cancel only leaves edit mode. It does not touch the edited text or nameTaken
                    // here.
                    IconAction(
                        icon = MacGlyphs.xmarkCircleFill,
                        tint = colors.tertiaryText,
                        label = "Cancel editing",
                        onClick = remember { { setEditing(editing, false) } },
                    )
                }
                // The name-taken note appears only in edit mode, below the field row.
                nameTakenMessage(nameTaken)?.let { hint -> NameTakenNote(hint) }
            } else {
                // An empty name shows "No name set" instead of a blank line.
                Text(
                    text = myName.ifEmpty { "No name set" },
                    color = colors.primaryText,
                    style = MacType.bodySemibold,
                )
            }
            Text(
                text = "Tap icon to personalize",
                color = colors.tertiaryText,
                style = MacType.callout,
            )
        }
        // Rename is hidden while editing, so it cannot restart an edit already in progress.
        if (!isEditing(editing)) {
            SolidButton(
                label = "Rename",
                onClick = remember(myName) {
                    { startRename(myName, edited, nameTaken, editing) }
                },
                size = SolidButtonSize.Small,
            )
        }
    }
}
