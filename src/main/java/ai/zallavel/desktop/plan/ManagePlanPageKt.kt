package ai.zallavel.desktop.plan

import ai.zallavel.core.household.soldTiers
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.screens.AccountSignInRows
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
private fun PlanUnavailable(
    model: HouseholdModel,
    signedIn: Boolean,
    loading: Boolean,
    loadError: String?,
    focusTier: Tier?,
    onRetry: () -> Unit,
    page: SettingsPage,
) {
    val c = Mac.colors
    val scope = rememberCoroutineScope()
    // This is attached to the sign-in card so the tier buy buttons can scroll to it.
    val signInCard = remember { BringIntoViewRequester() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
        when {
            // The error shows only while no load is running, so a retry in progress replaces the
            // old error with the loading text. An error wins over the signed-out state.
            loadError != null && !loading -> {
                ManagePlanErrorRow(
                    title = "Your Plan Could Not Be Read",
                    message = loadError,
                    onDismiss = {}, // not dismissible here
                )
                SolidButton(onClick = onRetry, title = "Try Again", size = SolidButtonSize.Compact)
            }
            // A signed-out user whose load is still running falls through to the loading text.
            !signedIn && !loading -> {
                // Signed out: sign-in card first, then the sold tiers.
                Column(
                    Modifier.fillMaxWidth()
                        .bringIntoViewRequester(signInCard)
                        .managePlanCard(c)
                        .padding(MacTokens.Spacing.lg),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                        Text(
                            "Sign In to Choose a Plan",
                            color = PlanSurface.ink(c),
                            style = PlanType.planName,
                        )
                        Text(
                            "On Windows, plans are bought with your ZallaVel account.",
                            color = PlanSurface.ink(c, 0.8f),
                            style = PlanType.subheadline,
                        )
                    }
                    AccountSignInRows(
                        model.account,
                        "Keep one plan, one household and your requests on every device.",
                    )
                }
                // One billing choice is shared by every tier card. It resets whenever this branch
                // leaves composition.
                var tierBilling by remember { mutableStateOf(PlanBilling.Monthly) }
                BillingPicker(tierBilling, page) { tierBilling = it }
                soldTiers.forEach { tier ->
                    val chosenTier = tier
                    // Signed out, buying cannot start. The chosen billing string is ignored and
                    // the tap only scrolls the sign-in card into view. Keying on tier, scope and
                    // requester keeps the same lambda across recompositions.
                    val beginBuy = remember<(String) -> Unit>(chosenTier, scope, signInCard) {
                        { _ -> scope.launch { signInCard.bringIntoView() } }
                    }
                    ManagePlanTierCard(
                        tier = tier,
                        currentTier = null,
                        currentBilling = null,
                        chosenBilling = tierBilling,
                        focused = focusTier == tier,
                        paused = false,
                        scheduled = false,
                        onBuy = beginBuy,
                    )
                }
            }
            else -> Text(
                "Reading your plan…",
                style = PlanType.subheadline,
                color = PlanSurface.ink(c, 0.7f),
            )
        }
    }
}
