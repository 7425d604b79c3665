package ai.zallavel.desktop.plan

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.household.hasHouseholdFeatures
import ai.zallavel.core.household.soldTiers
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch

/**
 * The Manage Plan page body: it reads the household entitlement and plan state, keeps the
 * page's UI state and launch effects, and lays out the plan cards, invite section, error rows
 * and manage button.
 */
@Composable
private fun ManagePlanContent(
    model: HouseholdModel,
    standing: HouseholdStanding,
    focusTier: Tier?,
    navigator: SettingsPaneNavigator,
    page: SettingsPage,
) {
    val c = Mac.colors
    val scope = rememberCoroutineScope()
    val entitlement = standing.entitlement
    val tier = standing.currentTier
    val catalog = PlanCatalog
    val purchasable = entitlement.purchaseUiAllowed
    val entitlementBilling = entitlement.paidBilling
    // Keyed on the held billing, so a change in the entitlement resets any period picked here. The
    // Period preview forces Annual; otherwise the held period is used, or Monthly when nothing is
    // held.
    var billing by remember(entitlementBilling) {
        mutableStateOf(
            when (PlanStatePreview.current) {
                PlanStatePreview.Period -> PlanBilling.Annual
                else -> entitlementBilling ?: PlanBilling.Monthly
            },
        )
    }

    // Records which surface started the last purchase. It stays null until the first purchase, so
    // an earlier error can only appear in the top row.
    var purchaseSource by remember { mutableStateOf<PurchaseSource?>(null) }
    var purchaseError by remember { mutableStateOf<String?>(null) }
    var isPurchasing by remember { mutableStateOf(false) }
    var manageFailed by remember { mutableStateOf<String?>(null) }
    var pendingChange by remember { mutableStateOf<PlanChange.Move?>(null) }
    var switchedMessage by remember { mutableStateOf<String?>(null) }
    // While the model waits on a browser checkout, or the Browser preview is active, the page says so.
    val browserAwaiting by model.browserWait.collectAsState()
    val showingBrowserWait = browserAwaiting || PlanStatePreview.current == PlanStatePreview.Browser
    // The tier the browser wait message names; the Browser preview starts it at Household.
    var awaitedTier by remember {
        mutableStateOf(if (PlanStatePreview.current == PlanStatePreview.Browser) Tier.Household else null)
    }

    // Preview states seed the pending switch confirmation or the switched message.
    LaunchedEffect(entitlement) {
        // Keyed on the entitlement, so preview seeding reruns whenever the entitlement changes.
        when (PlanStatePreview.current) {
            // Only a Confirm decision yields a pending move; any other decision leaves no
            // confirmation showing.
            PlanStatePreview.Switch -> pendingChange =
                PlanAction.decide(
                    tier, entitlement.source, entitlementBilling,
                    Tier.Household, billing, catalog.priceLabel(Tier.Household),
                ).let { it as? PlanAction.Confirm }?.move
            PlanStatePreview.Switched -> switchedMessage = successMessage(PaddleOutcome.Changed(tier), billing)
            else -> Unit
        }
    }

    // Highlights the tier the page was opened for, once after the first composition.
    var focusedTier by remember { mutableStateOf<Tier?>(null) }
    // Keyed on Unit, so this runs once per entry into composition; a later change to focusTier
    // does not move the highlight.
    LaunchedEffect(Unit) { focusedTier = focusTier }

    // A purchase error shows only under the surface its purchase came from, and only while that
    // surface is offered.
    val errorSurface = when (purchaseSource) {
        // A surface that is no longer offered maps to null, so its error falls back to the top row
        // instead of vanishing.
        null -> null
        PurchaseSource.Plan -> PurchaseSource.Plan.takeIf { purchasable }
        PurchaseSource.Seats -> PurchaseSource.Seats.takeIf { purchasable && tier.hasHouseholdFeatures }
    }

    @Composable
    fun ErrorRow(source: PurchaseSource?) {
        val message = purchaseError
        if (message != null && errorSurface == source) {
            Text(message, color = PlanSignal.Red.textInk(Mac.colors), style = PlanType.footnote)
        }
    }

    // Any preview state makes the page's actions inert.
    val previewLocked = PlanStatePreview.current != null

    fun manage() {
        // Manage does nothing while a preview is active.
        if (previewLocked) return
        scope.launch {
            // A successful open clears any earlier failure text under the button.
            when (val result = managePathFlow { model.managePlan(PurchaseSource.Plan) }) {
                is ManagePathResult.Opened -> manageFailed = null
                is ManagePathResult.Failed -> manageFailed = result.message
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = MacTokens.Spacing.xxxl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xlPlus),
    ) {
        // The current plan card appears only when purchasing is not offered; otherwise the tier
        // cards show the current tier.
        if (!purchasable) ManagePlanCurrentCard(tier)

        // Shows errors with no surface, including those whose surface has since been hidden.
        ErrorRow(null)

        if (purchasable) {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base)) {
                BillingPicker(billing = billing, page = page, onBillingChange = { billing = it })
                ErrorRow(PurchaseSource.Plan)
                switchedMessage?.let {
                    PlanStatusRow(
                        glyph = MacGlyphs.checkmarkCircle,
                        ink = PlanSignal.Green.ink(c),
                        message = it,
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            testTag = ManagePlanTags.SWITCHED
                        },
                    )
                }
                if (showingBrowserWait) {
                    PlanStatusRow(
                        glyph = MacGlyphs.globe,
                        ink = PlanSurface.ink(c, 0.8f),
                        message = browserWaitMessage(awaitedTier),
                    )
                }

                val offerFocus = primaryTier(tier, focusTier)
                soldTiers.forEach { cardTier ->
                    ManagePlanTierCard(
                        tier = cardTier,
                        current = tier,
                        heldBilling = entitlementBilling,
                        billing = billing,
                        highlighted = focusedTier == cardTier,
                        isOffer = offerFocus == cardTier,
                        isPurchasing = isPurchasing,
                        onChoose = { priceLabel ->
                            if (previewLocked) Unit
                            else when (
                                val action = PlanAction.decide(
                                    tier,
                                    entitlement.source,
                                    entitlementBilling,
                                    cardTier,
                                    billing,
                                    priceLabel,
                                )
                            ) {
                                is PlanAction.Confirm -> pendingChange = action.move
                                is PlanAction.Manage -> manage()
                                else -> {
                                    // Set before launching, so the browser wait message names the
                                    // chosen tier for the whole wait.
                                    awaitedTier = cardTier
                                    scope.launch {
                                        // Records the source and clears the previous error and
                                        // success text before the call, so a stale result never
                                        // shows beside the new one.
                                        purchaseSource = PurchaseSource.Plan
                                        purchaseError = null
                                        switchedMessage = null
                                        // Passed to every card and the invite section while the
                                        // call runs.
                                        isPurchasing = true
                                        when (val result = model.purchase(cardTier, billing, PurchaseSource.Plan)) {
                                            is PurchaseResult.Success -> switchedMessage = result.message
                                            is PurchaseResult.Failure -> purchaseError = result.message
                                        }
                                        // Cleared after either result.
                                        isPurchasing = false
                                    }
                                }
                            }
                        },
                        pendingConfirmation = pendingChange?.takeIf { it.tier == cardTier },
                        onDismissConfirmation = { pendingChange = null },
                        onConfirmChange = { move ->
                            pendingChange = null
                            if (previewLocked) {
                                Unit
                            } else {
                                // The confirmation is cleared above before the preview check, so
                                // it closes even when the preview lock skips the purchase.
                                scope.launch {
                                    purchaseSource = PurchaseSource.Plan
                                    purchaseError = null
                                    switchedMessage = null
                                    isPurchasing = true
                                    // The purchase uses the period currently in the picker, not
                                    // the held one.
                                    when (val result = model.purchase(move.tier, billing, PurchaseSource.Plan)) {
                                        is PurchaseResult.Success -> switchedMessage = result.message
                                        is PurchaseResult.Failure -> purchaseError = result.message
                                    }
                                    isPurchasing = false
                                }
                            }
                        },
                    )
                }
            }

            // Uses the same condition as the Seats error surface, so a seat error shows only while
            // this section is visible.
            if (tier.hasHouseholdFeatures) {
                Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                    ErrorRow(PurchaseSource.Seats)
                    ManagePlanInviteSection(
                        standing = standing,
                        isPurchasing = isPurchasing,
                        onOpenAddSeats = { pack ->
                            if (previewLocked) Unit
                            else {
                                scope.launch {
                                    purchaseSource = PurchaseSource.Seats
                                    purchaseError = null
                                    switchedMessage = null
                                    isPurchasing = true
                                    // Seats are bought on the period currently in the picker.
                                    when (val result = model.addSeats(pack, billing)) {
                                        is PurchaseResult.Success -> switchedMessage = result.message
                                        is PurchaseResult.Failure -> purchaseError = result.message
                                    }
                                    isPurchasing = false
                                }
                            }
                        },
                    )
                }
            }
        } else {
            // Store renewals and household member seats get their own status cards.
            when {
                // When neither case holds, no status card is shown.
                entitlement.isAppStore -> AppleStatusCard(tier, entitlement)
                entitlement.isHouseholdMember -> HouseholdMemberCard(tier, entitlement)
            }
        }

        // Manage Subscription is offered for every purchasable paid tier.
        if (purchasable && tier != Tier.Free) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
            ) {
                SolidButton(
                    label = "Manage Subscription",
                    onClick = ::manage,
                    modifier =
                        Modifier.semantics(mergeDescendants = false) { testTag = ManagePlanTags.MANAGE_BUTTON },
                    size = SolidButtonSize.Compact,
                )
                // Failure text shows only after a manage attempt has failed, and is cleared by the
                // next successful attempt.
                manageFailed?.let {
                    Text(it, color = PlanSignal.Red.textInk(c), style = PlanType.footnote, textAlign = TextAlign.Center)
                }
            }
        }

        PlanFooter(purchasable = purchasable, navigator = navigator)
    }
}
