package ai.zallavel.desktop.household

import ai.zallavel.desktop.plan.SeatPack
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch

// Seat-pack section of the household page: headline, one card per seat pack and any error message.
@Composable
private fun SeatPacksBlock(state: HouseholdPageState, totalSeats: Int, people: Int) {
    val c = Mac.colors
    val scope = rememberCoroutineScope()
    // Held across recompositions; null means no error is shown. All pack cards share this one
    // message.
    val message = remember { mutableStateOf<String?>(null) }
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape).background(HouseholdTokens.panelInset(c.isLight))
            .border(MacTokens.Border.base, c.cardBorder, shape).padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Text(
            text = seatPacksHeadline(people, totalSeats),
            style = MacType.calloutSemibold,
            color = c.ink(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // One card per seat pack, in the order the entries are declared. Each card takes
            // weight 1f, so all cards get equal width however many packs exist.
            for (pack in SeatPack.entries) {
                val packShape = RoundedCornerShape(MacTokens.Corner.base)
                Column(
                    modifier = Modifier.weight(1f).clip(packShape)
                        .background(c.wash(0.10f))
                        .border(MacTokens.Border.base, c.wash(0.22f), packShape)
                        .clickable(role = Role.Button) {
                            // Runs in the composition's scope, which is cancelled when this block
                            // leaves composition, so a pending purchase call does not outlive the
                            // page.
                            scope.launch {
                                val err = state.store.buyStore(pack.packId)
                                // A null result clears any earlier error, so a successful checkout
                                // start hides the last failure; each click replaces the previous
                                // message.
                                message.value = err?.let { "Couldn't start that checkout: $it" }
                            }
                        }
                        .semantics {
                            // Screen readers announce the card by pack name as a button.
                            contentDescription = pack.displayName
                        }
                        .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.smPlus),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = pack.displayName,
                        style = MacType.callout.copy(fontWeight = MacType.bodyBold.fontWeight),
                        color = c.ink(),
                    )
                    Text(
                        text = pack.priceLabel,
                        style = MacType.subheadline,
                        color = c.ink(),
                    )
                    Text(
                        text = pack.perSlotLabel,
                        style = MacType.subheadline,
                        color = c.ink(0.8f),
                    )
                }
            }
        }
        Text(
            text = "Each pack adds users for good.",
            style = MacType.subheadline,
            color = c.ink(0.8f),
        )
        // Shown only after a failed checkout start.
        message.value?.let {
            Text(text = it, style = MacType.callout, color = c.errorText)
        }
    }
}
