@file:JvmName("ManagePlanPageKt")

package ai.zallavel.desktop.plan

import ai.zallavel.core.household.recommendedTier
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Draws one plan card with its price, terms, action and confirmation.
@Composable
private fun ManagePlanTierCard(
    cardTier: Tier,
    currentTier: Tier?,
    paidBilling: PlanBilling?,
    billing: PlanBilling,
    isHighlighted: Boolean,
    isPrimary: Boolean,
    isPurchasing: Boolean,
    onAction: (String) -> Unit,
    confirmation: PlanChange.Move? = null,
    onCancel: () -> Unit = {},
    onConfirm: (PlanChange.Move) -> Unit = {},
) {
    val colors = Mac.colors
    val isSignedOut = currentTier == null
    val isCurrent = cardTier == currentTier
    // With no current tier the user is signed out, and no card counts as lower.
    val isLower = currentTier != null && cardTier.rank < currentTier.rank
    // Same tier, other billing period.
    val isPeriodSwitch =
        isCurrent && cardTier != Tier.Free && paidBilling != null && billing != paidBilling
    val isRecommended = cardTier == recommendedTier
    val isFilledAction = isPrimary
    // Actions are offered only to a signed-in user on a higher paid tier; the current, lower and
    // Free cards never get a purchase action.
    val canAct = !isSignedOut && !isCurrent && !isLower && cardTier != Tier.Free

    // One billed price per tier. The other period is written out in words, as its
    // equivalent monthly rate where one is known.
    val annual = PlanCatalog.annualPriceLabel(cardTier)
    val monthly = PlanCatalog.priceLabel(cardTier)
    // A tier without an annual price shows its monthly price even when Annual billing is selected.
    val price = if (billing == PlanBilling.Annual && annual != null) annual else monthly
    val saving = annualSavingPercent(monthly, annual)
    val annualAsMonthly = annual?.let(::monthlyShareOfAnnual)
    // A tier with no annual price label gets "No card needed". The saving is shown only when it
    // could be worked out from both labels.
    val otherPrice = when {
        annual == null -> "No card needed"
        billing == PlanBilling.Annual && annualAsMonthly != null && saving != null ->
            "$annualAsMonthly, billed yearly. Save $saving%."
        billing == PlanBilling.Annual -> "Billed yearly, or $monthly"
        saving != null -> "$annual if billed yearly. Save $saving%."
        else -> "$annual if billed yearly"
    }

    val showRecommended = isRecommended && !isCurrent && !isLower
    // Order matters: with a paid plan, a higher tier reads as a switch rather than a new
    // subscription. Lower tiers also get "Switch to", but the button is never filled because
    // filling requires canAct.
    val actionTitle = when {
        canAct && paidBilling != null -> "Switch to ${cardTier.shortName}"
        canAct -> "Subscribe for $price"
        isSignedOut && cardTier != Tier.Free -> "Sign In to Subscribe"
        isPeriodSwitch -> "Switch to ${billing.label}"
        !isCurrent && isLower -> "Switch to ${cardTier.shortName}"
        else -> null  // Current plan without a period switch, or Free while signed out
    }

    // A highlighted card scrolls itself into view and pulses.
    val highlighted = isHighlighted
    val scroll = remember { BringIntoViewRequester() }
    // Keyed on the flag, so the card scrolls again each time it turns highlighted.
    LaunchedEffect(highlighted) {
        if (highlighted) scroll.bringIntoView()
    }
    val pulse = rememberAnchorPulse(highlighted)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(scroll)
            .managePlanCard(colors)
            .anchorPulse(pulse, cardTier.tierColor)
            .padding(MacTokens.Spacing.base),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // Plan name and billed price, with the card's one action to their right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = cardTier.shortName,
                            style = PlanType.planName,
                            color = PlanSurface.ink(colors),
                            maxLines = 1,
                        )
                        // A current card never also shows the recommended badge.
                        when {
                            isCurrent -> PlanTierBadge(PlanMark.Current)
                            showRecommended -> PlanTierBadge(PlanMark.Recommended)
                        }
                    }
                    // Free always reads "$0", whatever the catalog label says.
                    PlanPrice(if (cardTier == Tier.Free) "$0" else price)
                    // The other period, said in words.
                    Text(
                        text = otherPrice,
                        style = PlanType.subheadline,
                        color = PlanSurface.ink(colors, 0.8f),
                    )
                }
            }
            // The action is hidden while a confirmation is open, so the card never offers both at
            // once.
            if (actionTitle != null && confirmation == null) {
                Spacer(Modifier.width(MacTokens.Spacing.md))
                // The click lambda is keyed on the price, so switching billing periods never sends
                // a stale price to onAction.
                PlanActionButton(
                    title = actionTitle,
                    filled = canAct && isFilledAction,
                    fillColor = cardTier.solidFill,
                    enabled = !isPurchasing,
                    onClick = remember(onAction, price) { { onAction(price) } },
                )
            }
        }
        confirmation?.let { change ->
            val movementScroll = remember { BringIntoViewRequester() }
            // This uses its own requester, so each new change scrolls the confirmation into view,
            // separately from the highlight scroll.
            LaunchedEffect(change) { movementScroll.bringIntoView() }
            PlanCardConfirmation(
                change = change,
                cardTier = cardTier,
                isPurchasing = isPurchasing,
                onCancel = onCancel,
                onConfirm = remember(change, onConfirm) { { onConfirm(change) } },
                modifier = Modifier.bringIntoViewRequester(movementScroll),
            )
        }

        FeatureList(cardTier)

        // The terms that apply to this card's action, shown beside it.
        when {
            // Order matters: Free comes first and a period switch before the plain current plan.
            // Lower tiers while signed in get no terms.
            cardTier == Tier.Free -> TierCardTerms("No charge, and nothing to cancel.")
            // isPeriodSwitch already requires paidBilling to be non-null, so the !! cannot throw
            // here.
            isPeriodSwitch -> TierCardTerms(
                "$price today, less your unused ${paidBilling!!.periodName}. " +
                    "Renews ${billing.adverb} until you cancel.",
            )
            isCurrent -> TierCardTerms(
                "Renews at $price until you cancel.\n" +
                    "Manage or cancel any time with Manage Subscription on this page.",
            )
            isSignedOut && cardTier != Tier.Free ->
                TierCardTerms("Charged every ${billing.periodName} until you cancel.")
            canAct && paidBilling != null ->
                TierCardTerms(
                    "$price from today, less the unused part of your current plan.\n" +
                        "Manage or cancel any time with Manage Subscription on this page.",
                )
            canAct ->
                TierCardTerms(
                    "$price, charged today and every ${billing.periodName} after until you cancel.\n" +
                        "Manage or cancel any time from this page once you subscribe.",
                )
        }
    }
}
