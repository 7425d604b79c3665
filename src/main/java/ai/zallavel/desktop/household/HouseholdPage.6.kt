package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

@Composable
private fun MembersHeader() {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MacTokens.Button.compactHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-width column keeps the title at the same offset whatever the glyph's own width.
        Box(
            modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
            contentAlignment = Alignment.CenterStart,
        ) {
            MacGlyph(
                MacGlyphs.person2Fill,
                size = MacTokens.IconSize.base,
                tint = colors.primaryText,
            )
        }
        Spacer(Modifier.width(MacTokens.Spacing.sm))
        Text(
            "Members & Invites",
            color = colors.primaryText,
            style = MacType.cardTitle,
            modifier = Modifier.semantics {
                // The spoken label replaces the visible text for screen readers and says "and"
                // instead of the ampersand.
                contentDescription = "Members and invites."
                // Marks the title as a heading so assistive navigation can jump to this section.
                heading()
            },
        )
    }
}

/** Seat line: the upgrade hint when there are no seats, otherwise the given summary. */
fun seatLine(noSeats: Boolean, summary: String): String =
    if (noSeats) "Inviting members comes with the Household plan." else summary

/* ------------------------------ Capacity meter ------------------------------ */

@Composable
private fun CapacityMeter(used: Int, pending: Int, total: Int, atCapacity: Boolean) {
    val colors = Mac.colors
    // The clip comes before the background so the track colour is confined to the pill shape;
    // swapping them would paint a square track behind a clipped outline.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(HouseholdTokens.meterHeight)
            .clip(CircleShape)
            .background(HouseholdTokens.meterTrack(colors.isLight)),
    ) {
        // Inside BoxWithConstraints, this is the BoxWithConstraintsScope, passed on so the helper
        // runs with the measured constraints.
        val scope = this
        capacityMeterContent(used, pending, total, atCapacity, colors, scope)
    }
}
