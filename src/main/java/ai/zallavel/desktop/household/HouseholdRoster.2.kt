package ai.zallavel.desktop.household

import ai.zallavel.core.net.Member
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics

@Composable
private fun RosterColumn(
    state: HouseholdPageState,
    roster: Roster,
    effective: RosterSelection,
    onSelect: (RosterSelection) -> Unit,
) {
    // Marking the column as a traversal group makes accessibility services read every roster row
    // before moving on to other content.
    Column(
        modifier =
            Modifier
                .width(HouseholdTokens.rosterColumn)
                .padding(MacTokens.Spacing.xsPlus)
                .semantics { isTraversalGroup = true },
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
    ) {
        // Groups appear in the order owners, members, pending. An empty group shows no label. For
        // example, three members are labelled "Members · 3".
        if (roster.owners.isNotEmpty()) {
            GroupLabel(text = "Owner")
            for (m in roster.owners) {
                MemberRow(state, roster, m, effective, onSelect)
            }
        }
        if (roster.others.isNotEmpty()) {
            GroupLabel(text = "Members · ${roster.others.size}")
            for (m in roster.others) {
                MemberRow(state, roster, m, effective, onSelect)
            }
        }
        if (roster.pending.isNotEmpty()) {
            GroupLabel(text = "Pending · ${roster.pending.size}")
            for (invite in roster.pending) {
                val selected = effective == RosterSelection.Invite(invite.id)
                // Invite rows are never marked as the current user.
                RosterRow(
                    selected = selected,
                    glyph = MacGlyphs.envelope,
                    isMe = false,
                    name = invite.name,
                    label = "${invite.name}, invite pending",
                    onClick = { onSelect(RosterSelection.Invite(invite.id)) },
                )
            }
        }
    }
}

@Composable
private fun MemberRow(
    state: HouseholdPageState,
    roster: Roster,
    member: Member,
    effective: RosterSelection,
    onSelect: (RosterSelection) -> Unit,
) {
    val isMe = member.userId == roster.selfId
    val name = roster.name(member)
    // A member with no entry in itemCounts is shown with zero items rather than being left without
    // a count.
    val count = state.itemCounts[member.userId] ?: 0
    val extras = state.extras[member.userId]
    // If there are no extras for this member, or they carry no icon, the row falls back to the
    // "person.fill" glyph.
    val icon = extras?.icon ?: "person.fill"
    val selected = effective == RosterSelection.Member(member.userId)
    RosterRow(
        selected = selected,
        glyph = HouseholdGlyphs.icon(icon),
        isMe = isMe,
        name = name,
        label = "$name, ${itemsPhrase(count)}",
        onClick = { onSelect(RosterSelection.Member(member.userId)) },
    )
}
