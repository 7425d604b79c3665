package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Members & Invites, collapsed onto one plans-opening row: the members header,
 * the seat summary line and a chevron. Tapping the row opens the plans.
 */
@Composable
private fun PlanlessSeatsContent(
    openPlans: () -> Unit,
    line: String,
    colors: MacPalette,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth().clickable(
                role = Role.Button,
                onClick = openPlans,
            ).semantics {
                // The whole row acts as one button, so its spoken label repeats the seat summary
                // and says where a tap leads.
                contentDescription = "Members & Invites, $line. Opens your plans"
            },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width the chevron leaves, which keeps the chevron
        // at the trailing edge even when the line is short.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            MembersHeader()
            Text(
                text = line,
                color = colors.ink(0.8f),
                style = MacType.callout,
            )
        }
        // The chevron marks the row as navigation, but a tap anywhere on the row opens the plans.
        MacGlyph(MacGlyphs.chevronRight, MacTokens.IconSize.sm, colors.tertiaryText)
    }
}
