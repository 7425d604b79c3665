package ai.zallavel.desktop.household

import ai.zallavel.core.net.Member
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

@Composable
private fun ValueText(text: String) {
    Text(text, style = MacType.callout, color = Mac.colors.ink())
}

/**
 * For example, 1 gives "1 item", while 0 and 3 give "0 items" and "3 items".
 */
fun itemsPhrase(count: Int): String =
    "$count item${if (count == 1) "" else "s"}"

/**
 * Zero shows "None yet" rather than "0 items".
 */
private fun itemsValue(count: Int): String =
    if (count == 0) "None yet" else itemsPhrase(count)

/**
 * Edits a display name in this household: the signed-in member's own on their pane, or the
 * member's on another member's pane, which is saved through renameMember.
 */
@Composable
private fun DisplayNameRow(pane: PaneContext, member: Member, placeholder: String) {
    // A null name becomes empty. Trimming makes the draft and Revert use the same normalized saved
    // value.
    val known = member.name?.trim().orEmpty()
    // Re-seed the draft from the saved value whenever the member or their
    // saved name changes.
    val draft = remember(member.userId, known) { mutableStateOf(known) }
    PaneRow("Display name") {
        val focus = LocalFocusManager.current
        val onApply = { displayNameRowSave(known, pane, member, draft); focus.clearFocus() }
        MacTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            placeholder = placeholder,
            onDone = onApply,
            modifier = Modifier.defaultMinSize(minWidth = 220.dp, minHeight = 32.dp),
            enabled = !pane.savingName,
        )
        Box(Modifier.padding(start = 8.dp)) {
            PrimaryButton(
                onClick = onApply,
                enabled = pane.nameDirty(member, draft.value),
                busy = pane.savingName,
            ) { Text("Apply") }
        }
        if (pane.nameDirty(member, draft.value)) {
            Box(Modifier.padding(start = 8.dp)) {
                MacButton(onClick = { draft.value = known }) { Text("Revert") }
            }
        }
    }
    pane.nameTaken?.let { NameTakenNote(it) }
}

/**
 * One-line guidance shown under the owner pane, or null when there is
 * nothing to say.
 */
fun ownerHint(isMe: Boolean, alone: Boolean, canInvite: Boolean): String? = when {
    // Anyone but the owner sees this line whether or not the owner is alone. Only an owner who is
    // alone and cannot invite gets no hint.
    !isMe -> "The owner can invite, remove, and change household settings."
    alone -> if (canInvite) "People you add with Add Member show up here." else null
    else -> "To hand the household over, select a member and transfer ownership."
}

/** The Owner pane: header · display name · items added · added-by-everyone · hint. */
@Composable
private fun OwnerPane(pane: PaneContext, member: Member) {
    val isMe = member.userId == pane.roster.selfId
    // This totals every roster member, the owner included. For example, counts 4, 0 and 2 show "6
    // items across 3 people".
    val householdItems = pane.roster.all.sumOf { pane.items(it) }
    val people = pane.roster.all.size
    Column {
        PaneHeader(
            pane,
            pane.icon(member) ?: if (isMe) "person.fill" else "crown.fill",
            isMe,
            pane.roster.name(member),
            isMe,
        ) {
            ValueText(if (isMe) "Owner (you)" else "Owner")
        }
        if (isMe) {
            DisplayNameRow(pane, member, "Shown on items you add")
        }
        PaneRow("Items added") {
            ValueText(itemsValue(pane.items(member)))
        }
        // When the owner is alone, the household total would just repeat their own count, so the
        // row is skipped.
        if (!pane.roster.isOwnerAlone) {
            PaneRow("Added by everyone") {
                ValueText("${itemsPhrase(householdItems)} across $people people")
            }
        }
        // The divider is drawn only with a hint, so a null hint leaves no trailing rule.
        ownerHint(isMe, pane.roster.isOwnerAlone, pane.canCreateInvite)?.let {
            PaneDivider()
            PaneHint(it)
        }
    }
}
