package ai.zallavel.desktop.household

import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.requests.HelpTooltip
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun NameTakenNote(text: String) = ErrorLine(text, modifier = Modifier.padding(vertical = MacTokens.Spacing.xs))

/** One warning-tinted error line: the shared glyph + semantic error color. */
@Composable
fun ErrorLine(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), verticalAlignment = Alignment.Top) {
        MacGlyph(icon = MacGlyphs.exclamationTriangleFill, size = MacTokens.IconSize.sm, tint = colors.errorText)
        Text(text = text, style = MacType.callout, color = colors.errorText)
    }
}

fun nameTakenCopy(name: String): String = "\"$name\" is already in use by another household member. Please choose a different name."

/**
 * The Members & Invites card; renders nothing until the household standing is known.
 */
@Composable
private fun MembersAndInvitesCard(
    state: HouseholdPageState,
    household: HouseholdInfo,
    selection: HouseholdSelection,
    openPlans: () -> Unit,
    addMember: () -> Unit,
) {
    val standing by state.model.standing.collectAsState()
    // Until standing is known the card emits nothing.
    val current = standing ?: return
    // Without invite rights the household has no plan seats to hand out.
    val planlessSeats = !current.canCreateInvite
    // Counts only other members, e.g. 2 others, 1 live invite and 4 seats give "2 of 4 seats in
    // use, 1 pending".
    val used = household.otherMembers.size
    val pending = household.liveInvites.size
    val total = current.totalMemberSeats
    // Full means exactly zero open seats; only then are the at-capacity seat line and the hidden
    // "Add member" link used.
    val atCapacity = current.openMemberSeats == 0
    val colors = Mac.colors
    SettingsCard {
        if (planlessSeats) {
            // Leaves out the pending count, since without invite rights there are no invites to
            // count.
            PlanlessSeatsRow(summary = "$used of $total seats in use", openPlans = openPlans)
        } else {
            Text(
                text = seatLine(atCapacity, "$used of $total seats in use, $pending pending"),
                style = MacType.callout,
                color = colors.secondaryText,
            )
        }
        MembersList(state = state, household = household, selection = selection, standing = current)
        // Adding needs both invite rights and at least one open seat.
        if (!planlessSeats && !atCapacity) {
            Text(
                text = "Add member",
                style = MacType.callout,
                color = colors.accentText,
                modifier = Modifier.clickable(onClick = addMember),
            )
        }
    }
}

@Composable
private fun PlanlessSeatsRow(summary: String, openPlans: () -> Unit) {
    val colors = Mac.colors
    // Passes true where the invite branch passes atCapacity, so a planless household always gets
    // the full-capacity form of the seat line.
    val line = seatLine(true, summary)
    HelpTooltip("Compare plans") {
        Text(
            text = line,
            style = MacType.callout,
            color = colors.secondaryText,
            modifier = Modifier.clickable(onClick = openPlans),
        )
    }
}
