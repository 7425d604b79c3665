package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// Shown in place of the member list when there are no other members.
@Composable
private fun MembersEmptyState(pane: PaneContext) {
    val colors = Mac.colors
    // heightIn keeps at least the empty-state height even with little content. CenterVertically in
    // spacedBy centres the group inside that height.
    Column(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = HouseholdTokens.emptyState)
            .padding(horizontal = MacTokens.Spacing.smPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterVertically),
    ) {
        // person.2.slash mark for "people not here yet".
        Box(modifier = Modifier.padding(bottom = MacTokens.Spacing.xs)) {
            MacGlyph(
                HouseholdGlyphs.person2Slash,
                size = MacTokens.IconSize.xl,
                tint = colors.ink(0.7f),
            )
        }
        Text(
            text = "No other members yet",
            style = MacType.bodySemibold,
            color = colors.ink(),
        )
        // The wording follows canCreateInvite, so it matches whether the Add Member button below
        // appears. With totalSeats = 5, the text reads "…becomes one of your 5 users…".
        Text(
            text = if (pane.canCreateInvite) "Whoever accepts an invite becomes one of your " +
                "${pane.totalSeats} users and can add to your requests." else "People you invite will show here.",
            style = MacType.callout,
            color = colors.ink(0.8f),
            textAlign = TextAlign.Center,
        )
        if (pane.canCreateInvite) {
            // This Spacer is its own child of the column, so it gets the sm gap on both sides.
            // Together with its xxs height, the button sits sm + xxs + sm below the text.
            Spacer(Modifier.padding(top = MacTokens.Spacing.xxs))
            QuietPaneButton(title = "Add Member", onClick = pane.addMember)
        }
    }
}
