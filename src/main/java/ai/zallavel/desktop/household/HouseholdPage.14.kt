package ai.zallavel.desktop.household

import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily

@Composable
private fun CapacityMeter(
    used: Int,
    pending: Int,
    total: Int,
    atCapacity: Boolean
) {
    val colors = Mac.colors
    // The at-capacity wording omits the pending count.
    val description = if (atCapacity) {
        "Household at capacity: $used of $total seats used"
    } else {
        "Household capacity: $used of $total seats used, $pending invited"
    }

    // BoxWithConstraints supplies maxWidth so both segments can be sized in Dp; the washed
    // background is the unfilled rest of the track.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(HouseholdTokens.CapacityMeterHeight)
            .clip(HouseholdTokens.CapacityMeterShape)
            .background(colors.wash(0.28f))
            .semantics { contentDescription = description },
    ) {
        // Splits the available track width into the used and pending segments.
        val (usedWidth, pendingWidth) = HouseholdTokensSupport.meterWidths(maxWidth, used, pending, total)

        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(usedWidth)
                    .fillMaxHeight()
                    .background(if (atCapacity) colors.iconWarning else colors.ink()),
            )
            // Drawn after the used segment in a start-arranged Row, so pending begins where used
            // ends.
            Box(
                modifier = Modifier
                    .width(pendingWidth)
                    .fillMaxHeight()
                    .background(colors.wash(0.45f)),
            )
        }
    }
}

@Composable
private fun SeatPacksBlock(
    state: HouseholdPageState,
    totalSeats: Int,
    people: Int
) {
    // Staging reads its own pack list rather than seatPacks.
    val packs = when (state) {
        is HouseholdPageState.Loaded -> state.seatPacks
        is HouseholdPageState.Staging -> state.packs
        // Listed exhaustively with no else, so a new state fails to compile until it is placed
        // here; these states show only the summary line.
        HouseholdPageState.Loading,
        HouseholdPageState.Initial,
        is HouseholdPageState.Error,
        HouseholdPageState.Uninitialized,
        HouseholdPageState.NotInHousehold,
        HouseholdPageState.NoSubscription -> emptyList()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .seatPackLayout(AppenaSpacing.L),
        verticalArrangement = Arrangement.spacedBy(AppenaSpacing.XS),
    ) {
        MutedBodySmall("Seats: $totalSeats · People: $people")
        // Skipping the empty inner Column avoids an extra XS gap from the outer spacedBy.
        if (packs.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(AppenaSpacing.Xs2)) {
                packs.forEach { pack ->
                    Text(
                        text = "${pack.displayName} · ${pack.priceLabel}",
                        style = MacTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        color = Mac.colors.inkDim,
                        modifier = Modifier.semantics {
                            // Spoken label uses a comma in place of the on-screen " · " separator.
                            contentDescription = "${pack.displayName}, ${pack.priceLabel}"
                        },
                    )
                }
            }
        }
    }
}
