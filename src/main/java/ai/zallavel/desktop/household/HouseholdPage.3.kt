package ai.zallavel.desktop.household

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * The card can only be dismissed through the Got It button. Nothing else calls dismiss.
 */
@Composable
private fun RemovedCard(dismiss: () -> Unit) {
    val colors = Mac.colors
    val onDismiss = dismiss
    SettingsCard(
        title = "Household Membership",
        icon = HouseholdGlyphs.personCropCircle,
        content = { 
            Text(text = "You're no longer connected to the host’s library.", style = MacType.callout, color = colors.label)
            Text(text = "Your ZallaVel account and profiles are unaffected. Nothing about you has changed — the host's library is just no longer available on this device. If you believe that's a mistake, ask them to send you a fresh invite.", style = MacType.caption, color = colors.secondaryText)
            AppButton(label = "Got It", onClick = { onDismiss() })
        }
    )
}

@Composable
private fun ServerSyncCard() {
    SettingsCard(
        title = "Server Library Sync",
        icon = MacGlyphs.serverRack,
        content = { 
            Text(text = "Synced with your personal audio server — host-only, doesn't carry to member devices. Nightly at 03:00, this library appears as another audio library alongside your personal one in the switcher above.", style = MacType.caption, color = Mac.colors.secondaryText)
        }
    )
}

@Composable
private fun MemberDefaultsCard(state: HouseholdPageState, includesRatings: Boolean, openPlans: () -> Unit) {
    val stateVal = state
    val includesRatingsVal = includesRatings
    val openPlansVal = openPlans
    SettingsCard(
        title = "Member Defaults",
        icon = HouseholdGlyphs.eyeTriangleBadge,
        content = { 
            Text(text = "Applies to new members. Admins can override per member in the Members list.", style = MacType.caption, color = Mac.colors.secondaryText)
            Column {
                // The control here is only a text summary. Tapping anywhere on the row calls
                // openPlans.
                SettingsRow(
            label = "Options",
            control = { Text(text = stateVal.options.enabledCountsLabel, style = MacType.callout, color = Mac.colors.secondaryText) },
            onClick = { openPlansVal() }
        )
                // The slider runs up to defaultCap.cap and starts at defaultCap.daily. Each change
                // goes straight to setDefaultDaily, and capLabel only labels it.
                SettingsRow(
            label = "Default content cap",
            control = { 
                CappedSlider(cap = stateVal.defaultCap.capLabel, value = stateVal.defaultCap.daily, maxValue = stateVal.defaultCap.cap, onValueChange = { itVal -> stateVal.setDefaultDaily(itVal) })
            }
        )
            }
            if (includesRatingsVal) {
                // This row and the note below are shown together, and only when includesRatings is
                // true.
                SettingsRow(
            label = "Detected Rating",
            control = { AppPopUpMenu(selection = stateVal.defaultRating().toString(), options = RatingDefaults.options, onSelectionChange = { itVal -> stateVal.setDefaultRating(itVal) }) }
        )
                Text(text = "Sets a maximum rating for the agent's queue. Does not apply to manual shares.", style = MacType.caption, color = Mac.colors.secondaryText)
            }
        }
    )
}
