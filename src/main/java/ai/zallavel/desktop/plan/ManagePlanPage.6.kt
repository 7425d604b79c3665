package ai.zallavel.desktop.plan

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

// Invite section of the manage-plan screen: heading, one tile per seat pack
// and a line summing up the household's user seats.
@Composable
private fun ManagePlanInviteSection(
    standing: HouseholdStanding,
    isPurchasing: Boolean,
    onPurchase: (SeatPack) -> Unit
) {
    val colors = Mac.colors
    val total = standing.totalMemberSeats
    // Only a total of exactly 1 drops the "s", so zero reads "0 users". For example, 5 total, 3
    // included and 2 purchased gives "5 users: 3 included + 2 added".
    val summary = "$total user${if (total == 1) "" else "s"}: ${standing.includedMemberSeats}" +
        " included + ${standing.purchasedMemberSeats} added"
    Column(
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.mdPlus)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)
        ) {
            Text(
                text = "Extra Users",
                modifier = Modifier.semantics { heading() },
                color = PlanSurface.ink(colors),
                style = PlanType.planName
            )
            Text(
                text = "Each pack adds users to your household, for good. Add as many as you like.",
                color = PlanSurface.ink(colors, 0.5f),
                style = PlanType.caption
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)
        ) {
            // Tiles follow SeatPack declaration order. Equal weights split the row width evenly,
            // and every tile gets the same isPurchasing flag.
            SeatPack.entries.forEach { pack ->
                ManagePlanInviteSlotTile(
                    pack,
                    isPurchasing,
                    { onPurchase(pack) },
                    Modifier.weight(1f)
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MacGlyph(
                PlanGlyphs.person2Fill,
                MacTokens.IconSize.sm,
                PlanSignal.Teal.textInk(colors).copy(alpha = 0.8f)
            )
            Text(
                text = summary,
                color = PlanSurface.ink(colors, 0.5f),
                style = PlanType.captionMedium
            )
        }
    }
}
