package ai.zallavel.desktop.household

import ai.zallavel.core.household.AgeRatings
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.settings.OrgoSwitch
import ai.zallavel.desktop.settings.SettingsCard
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
private fun MemberDefaultsCard(
    state: HouseholdPageState,
    includesRatings: Boolean,
    openPlans: () -> Unit,
) {
    SettingsCard(title = "Member defaults") {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            if (includesRatings) {
                SettingsRow(label = "Content rating") {
                    // remember(state) keeps one bound callback across recompositions and rebuilds
                    // it only when state changes.
                    OrgoOptionPicker(
                        options = AgeRatings.tiers,
                        selected = state.householdMaxAge,
                        onSelected = remember(state) { state::setMemberTier },
                    )
                }
                PaneHint(
                    "Applies to every member without a limit of their own. " +
                        "To give one member a different limit, select them above.",
                )
            } else {
                // Without ratings, the row offers plans instead of a picker; openPlans is passed
                // only to the row.
                SettingsRow(
                    label = "Content rating",
                    onClick = openPlans,
                    control = { OrgoPillButton("Plans", onClick = {}) },
                )
            }
            // Divider between the rating and the re-grab permission.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(MacTokens.Border.thin)
                    .background(Mac.colors.cardBorder),
            )
            SettingsRow(label = "Allow members to re-grab releases") {
                OrgoSwitch(
                    checked = state.reGrabAllowed,
                    onCheckedChange = remember(state) { state::setReGrabAllowed },
                    accessibilityLabel = "Allow members to re-grab releases",
                )
            }
            // The note depends on the configured media server.
            PaneHint(reGrabNote(state.mediaServer))
        }
    }
}

/**
 * Binds householdId up front so the icon picker supplies only the chosen icon.
 */
private fun identityCardOwnIconChanged(state: HouseholdPageState, householdId: String) =
    { icon: String -> state.setOwnIcon(householdId, icon) }

private fun identityCardNameEdited(edited: MutableState<String>) =
    { text: String -> edited.value = text }

/**
 * Seeds the field with the current name and clears any earlier name-taken message before the
 * editor opens, so a reopened editor never shows stale text or a stale error.
 */
private fun identityCardEditStarted(
    myName: String,
    edited: MutableState<String>,
    nameTaken: MutableState<String?>,
    editing: MutableState<Boolean>,
): () -> Unit = {
    edited.value = myName
    nameTaken.value = null
    editing.value = true
}
