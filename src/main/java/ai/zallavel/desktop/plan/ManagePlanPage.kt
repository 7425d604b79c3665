package ai.zallavel.desktop.plan

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.household.displayName
import ai.zallavel.core.household.hasHouseholdFeatures
import ai.zallavel.core.household.recommendedTier
import ai.zallavel.core.household.soldTiers
import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.screens.AccountSignInRows
import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.settings.LegalDocumentPage
import ai.zallavel.desktop.settings.LegalDocumentType
import ai.zallavel.desktop.settings.openInBrowser
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Pushes the Manage Plan page onto [navigator]. */
fun pushManagePlan(navigator: SettingsPaneNavigator, model: HouseholdModel, focusTier: Tier? = null) {
    // The page's content refers back to the page itself.
    lateinit var page: SettingsPage
    // lateinit lets the content lambda capture the page it belongs to. The lambda runs only when
    // the page is composed, after this assignment, so it never sees an uninitialized value.
    page = SettingsPage("Manage plan") { ManagePlanPage(model, focusTier, navigator, page) }
    navigator.push(page)
}

/**
 * The "Manage Plan" settings page: everything about the plan in one place —
 * where we are, what's available (with comparison included), and who pays.
 */
@Composable
fun ManagePlanPage(
    model: HouseholdModel,
    focusTier: Tier? = null,
    navigator: SettingsPaneNavigator? = null,
    page: SettingsPage? = null,
) {
    // The model knows while the page is on screen.
    DisposableEffect(model) {
        // Keyed on model. A new model sets its own flag, and the old one is cleared in onDispose.
        model.isManagePlanPresented = true
        onDispose { model.isManagePlanPresented = false }
    }

    val standing by model.standing.collectAsState()
    // A plan-state preview shows its own standing instead of the account's.
    val current = PlanStatePreview.current?.standing ?: standing
    val account by model.accountState.collectAsState()
    // Tier the page is celebrating after a plan purchase (null = normal view).
    var celebrationTier by remember { mutableStateOf<Tier?>(null) }
    // A purchase completed while this page is shown is celebrated here; the shell leaves it to the page.
    LaunchedEffect(model) {
        model.purchaseSuccessTier.filterNotNull().collect { celebrationTier = it; model.clearPurchaseSuccess() }
    }

    AnimatedContent(
        targetState = celebrationTier,
        transitionSpec = {
            val fade = tween<Float>(300)
            (fadeIn(fade) + scaleIn(fade, initialScale = 0.95f)) togetherWith fadeOut(fade)
        },
    ) { celebrating ->
        when {
            // The celebration takes precedence over the standing, so it stays on screen even if
            // the standing changes mid-animation.
            celebrating != null -> {
                // Remembered per navigator so the callback stays stable across recompositions. The
                // celebration is cleared before the page is popped, so the normal view is back if
                // the pop does nothing.
                val onDone = remember(navigator) { { celebrationTier = null; navigator?.pop(); Unit } }
                PlanCelebration(tier = celebrating, onClose = onDone)
            }
            // A null standing means no plan is known yet, so the loading, sign-in or error state
            // is shown instead.
            current == null -> PlanUnavailable(
                model, account.signedIn, account.loading, account.loadError, focusTier, model::reload, page,
            )
            else -> ManagePlanContent(model, current, focusTier, navigator, page)
        }
    }
}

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
    navigator: SettingsPaneNavigator?,
    page: SettingsPage?,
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
    val billingState = remember(entitlementBilling) {
        mutableStateOf(
            when (PlanStatePreview.current) {
                PlanStatePreview.Period -> PlanBilling.Annual
                else -> entitlementBilling ?: PlanBilling.Monthly
            },
        )
    }
    var billing by billingState

    // Records which surface started the last purchase. It stays null until the first purchase, so
    // an earlier error can only appear in the top row.
    val purchaseSourceState = remember { mutableStateOf<PurchaseSource?>(null) }
    val purchaseSource by purchaseSourceState
    val purchaseErrorState = remember { mutableStateOf<PlanError?>(null) }
    var purchaseError by purchaseErrorState
    val isPurchasingState = remember { mutableStateOf(false) }
    val isPurchasing by isPurchasingState
    val manageFailedState = remember { mutableStateOf<String?>(null) }
    val manageFailed by manageFailedState
    val pendingChangeState = remember { mutableStateOf<PlanChange.Move?>(null) }
    var pendingChange by pendingChangeState
    val switchedMessageState = remember { mutableStateOf<String?>(null) }
    var switchedMessage by switchedMessageState
    // While the model waits on a browser checkout, or the Browser preview is active, the page says so.
    val browserAwaiting by model.browserWait.collectAsState()
    val showingBrowserWait = browserAwaiting || PlanStatePreview.current == PlanStatePreview.Browser
    // The tier the browser wait message names; the Browser preview starts it at Household.
    val browserTierState = remember {
        mutableStateOf(if (PlanStatePreview.current == PlanStatePreview.Browser) Tier.Household else null)
    }
    val awaitedTier by browserTierState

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
            PlanStatePreview.Switched -> switchedMessage = PaddleOutcome.Changed(tier).successMessage(billing)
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
        val error = purchaseError
        if (error != null && errorSurface == source) {
            ManagePlanErrorRow(error.title, error.message, { purchaseError = null })
        }
    }

    // Any preview state makes the page's actions inert.
    val previewLocked = PlanStatePreview.current != null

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
                BillingPicker(billing = billing, page = page, onSelect = { billing = it })
                ErrorRow(PurchaseSource.Plan)
                switchedMessage?.let {
                    PlanStatusRow(
                        glyph = MacGlyphs.checkmarkCircle,
                        tint = PlanSignal.Green.ink(c),
                        text = it,
                        modifier = Modifier.semantics(mergeDescendants = false) {
                            testTag = ManagePlanTags.SWITCHED
                        },
                    )
                }
                if (showingBrowserWait) {
                    PlanStatusRow(
                        glyph = MacGlyphs.globe,
                        tint = PlanSurface.ink(c, 0.8f),
                        text = browserWaitMessage(awaitedTier),
                    )
                }

                val offerFocus = primaryTier(tier, focusTier)
                soldTiers.forEach { cardTier ->
                    ManagePlanTierCard(
                        cardTier = cardTier,
                        currentTier = tier,
                        paidBilling = entitlementBilling,
                        billing = billing,
                        isHighlighted = focusedTier == cardTier,
                        isPrimary = offerFocus == cardTier,
                        isPurchasing = isPurchasing,
                        onAction = { priceLabel ->
                            tierPriceAction(
                                cardTier, tier, entitlement, entitlementBilling, billingState, browserTierState, model,
                                previewLocked, scope, purchaseSourceState, purchaseErrorState, switchedMessageState,
                                isPurchasingState, manageFailedState, pendingChangeState, priceLabel,
                            )
                        },
                        confirmation = pendingChange?.takeIf { it.tier == cardTier },
                        onCancel = { pendingChange = null },
                        onConfirm = { move ->
                            confirmPlanChange(
                                pendingChangeState, model, previewLocked, scope, billingState, purchaseSourceState,
                                purchaseErrorState, switchedMessageState, isPurchasingState, move,
                            )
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
                        onPurchase = { pack ->
                            purchaseSeats(
                                model, previewLocked, scope, billingState, purchaseSourceState, purchaseErrorState,
                                switchedMessageState, isPurchasingState, pack,
                            )
                        },
                    )
                }
            }
        } else {
            // Store renewals and household member seats get their own status cards.
            when {
                // When neither case holds, no status card is shown.
                entitlement.isAppStore() -> AppleStatusCard(tier, entitlement)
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
                    onClick = { manage(previewLocked, scope, manageFailedState, model) },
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

        PlanFooter(showsBillingTerms = purchasable, navigator = navigator)
    }
}

@Composable
private fun PlanUnavailable(
    model: HouseholdModel,
    signedIn: Boolean,
    loading: Boolean,
    loadError: String?,
    focusTier: Tier?,
    onRetry: () -> Unit,
    page: SettingsPage?,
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
                SolidButton(onClick = onRetry, label = "Try Again", size = SolidButtonSize.Compact)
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
                        cardTier = tier,
                        currentTier = null,
                        paidBilling = null,
                        billing = tierBilling,
                        isHighlighted = focusTier == tier,
                        isPrimary = false,
                        isPurchasing = false,
                        onAction = beginBuy,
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
                    prominent = canAct && isFilledAction,
                    fill = cardTier.solidFill,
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

// ── Segmented control (pill) ────────────────────────────────────────────────────

/**
 * The billing pill-selector.
 * Shown in [page]'s header trailing slot while this is composed; with no page it
 * renders an inline pill picker.
 */
@Composable
private fun BillingPicker(billing: PlanBilling, page: SettingsPage?, onSelect: (PlanBilling) -> Unit) {
    // With no page, there is no header slot to fill or clear.
    if (page == null) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            BillingSegments(billing, onSelect)
        }
        return
    }
    // `rememberUpdatedState` keeps both the selected value and the click handler current
    // without restarting the effect, which is keyed on the page only.
    val currentState = rememberUpdatedState(billing)
    val selectState = rememberUpdatedState(onSelect)
    // Changing page disposes the old effect, which clears that page's slot before the new page
    // gets the segments.
    DisposableEffect(page) {
        billingTrailingEffect(page, currentState, selectState, this)
    }
}

@Composable
private fun BillingSegments(billing: PlanBilling, onSelect: (PlanBilling) -> Unit) {
    // Segments follow the declaration order of PlanBilling entries.
    val segments = PlanBilling.entries.map { it to it.label }
    CapsuleSegmentedPicker(
        segments,
        billing,
        onSelect,
        width = PlanTokens.D200,
    )
}

/**
 * The recommended upgrade target for [current]: the recommended tier if it is sold above
 * [current], otherwise [focus] if it is sold above [current], otherwise the first sold tier
 * above [current], or `null` when nothing sold is above it.
 */
private fun primaryTier(current: Tier, focus: Tier?): Tier? {
    // Free is never offered as a target, even if it ranks above current. Filtering keeps soldTiers
    // order, so "first" means first in that list.
    val sold = soldTiers.filter { it != Tier.Free && it.rank > current.rank }
    return when {
        // The recommended tier wins over focus whenever both qualify.
        sold.contains(recommendedTier) -> recommendedTier
        focus != null && sold.contains(focus) -> focus
        else -> sold.firstOrNull()
    }
}

// Confirmation card for a pending plan move, with its description text and the cancel and
// switch buttons.
@Composable
private fun PlanCardConfirmation(
    change: PlanChange.Move,
    cardTier: Tier,
    isPurchasing: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Mac.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // Polite live region makes screen readers announce the confirmation text when the
                // card appears, without interrupting current speech.
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        SettingsRowDivider()
        Text(
            text = change.confirmation,
            style = MacType.body,
            color = PlanSurface.ink(c),
            modifier = Modifier.fillMaxWidth(),
        )
        // Spacing with Alignment.End packs both buttons against the right edge, Cancel before
        // Switch.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.End),
        ) {
            // Cancel stays enabled even during a purchase, unlike Switch.
            PlanActionButton(
                title = "Cancel",
                prominent = false,
                fill = cardTier.solidFill,
                enabled = true,
                onClick = onCancel,
            )
            // Disabled while a purchase is in progress, so onConfirm cannot fire again until
            // isPurchasing clears.
            PlanActionButton(
                title = "Switch",
                prominent = true,
                fill = cardTier.solidFill,
                enabled = !isPurchasing,
                onClick = onConfirm,
            )
        }
    }
}

@Composable
private fun PlanStatusRow(
    glyph: ImageVector,
    tint: Color,
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.md))
            .background(colors.cardBackgroundElevated)
            .padding(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        MacGlyph(glyph, MacTokens.IconSize.md, tint)
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = PlanSurface.ink(colors),
            style = MacType.body,
        )
    }
}

/** "$5/mo" -> "$5" + a de-emphasized "/mo" suffix for the card price line. */
@Composable
private fun PlanPrice(
    label: String,
) {
    val colors = Mac.colors
    // The split is at the first slash. Without one, the whole label is drawn in the main style.
    val slash = label.indexOf('/')
    val text = buildAnnotatedString {
        append(if (slash >= 0) label.substring(0, slash) else label)
        if (slash >= 0) {
            // The suffix keeps its slash, so "/mo" is what gets the lighter, smaller style.
            withStyle(
                SpanStyle(
                    color = PlanSurface.ink(colors, 0.7f),
                    fontSize = PlanType.subheadline.fontSize,
                    fontWeight = FontWeight.Normal,
                ),
            ) { append(label.substring(slash)) }
        }
    }
    Text(
        text = text,
        color = PlanSurface.ink(colors),
        maxLines = 1,
        style = PlanType.planPrice,
    )
}

/** A monthly equivalent of a display annual price, or null if it will not parse. */
private fun monthlyShareOfAnnual(
    annualLabel: String,
): String? {
    // Only digits and dots survive, so "$60/yr" parses as 60 and gives "$5.00/mo", and "$1,200"
    // reads as 1200. A label with two dots or no digits fails to parse and yields null.
    val value = annualLabel.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: return null
    // Locale.US keeps the decimal separator a dot whatever the default locale is.
    return "\$${"%.2f".format(Locale.US, value / 12.0)}/mo"
}

/** Fine-print terms text under a tier card. */
@Composable
private fun TierCardTerms(
    text: String,
) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = PlanSurface.ink(Mac.colors, 0.7f),
        style = PlanType.caption,
    )
}

/** The per-tier feature list: one glyph and label row per feature bullet. */
@Composable
private fun FeatureList(tier: Tier) {
    val m = Mac.colors
    val text = PlanSurface.ink(m, 0.8f)
    val bullets = tier.featureBullets

    Column(
        modifier = Modifier.widthIn(max = MacTokens.Measure.prose),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        bullets.forEach { bullet ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
                verticalAlignment = Alignment.Top,
                modifier = Modifier,
            ) {
                // The fixed-width box keeps every label starting at the same offset, whatever the
                // glyph's own width.
                Box(
                    modifier = Modifier.size(PlanTokens.d24, MacTokens.IconSize.md),
                    contentAlignment = Alignment.Center,
                ) {
                    MacGlyph(bullet.glyph, size = MacTokens.IconSize.md, tint = text)
                }
                Text(
                    text = bullet.label,
                    style = PlanType.subheadline,
                    color = PlanSurface.ink(m, 0.8f),
                )
            }
        }
    }
}

/** The amount in a price label: its digits and decimal point ("$34.99/yr" reads 34.99); null when none. */
private fun annualSavingPercentAmount(label: String): Double? =
    label.filter { it.isDigit() || it == '.' }.toDoubleOrNull()

/**
 * The rounded percentage saved by the annual price over 12 months billed monthly.
 * Returns null when either price can't be read, the monthly price isn't positive,
 * or the annual price saves nothing.
 */
private fun annualSavingPercent(monthlyLabel: String, annualLabel: String?): Int? {
    val pct = annualSavingPercentAmount(monthlyLabel) ?: return null
    val year = annualLabel?.let { annualSavingPercentAmount(it) } ?: return null
    // Keeps the division below from using a zero or negative monthly price.
    if (pct <= 0.0) return null
    // Compares the annual price with twelve monthly payments. For example, 10 a month and 96 a
    // year gives 1 - 96/120 = 0.2, so 20.
    val raw = Math.round((1.0 - (year / (pct * 12.0))) * 100).toInt()
    // A saving that rounds to zero, or an annual price above twelve months, yields null.
    return raw.takeIf { it > 0 }
}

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

/**
 * Status card for a plan bought through the App Store. It can't be changed from here, so this is a
 * read-only status plus a hint pointing to the iPhone's Settings.
 */
@Composable
private fun AppleStatusCard(tier: Tier, entitlement: Entitlement) {
    // renewalDate can yield null, for example when there is no expiry; the card then simply has no
    // renewal row.
    val renewal = renewalDate(entitlement.expiresAt)
    // listOfNotNull drops the null renewal entry, so the card always shows the plan row and shows
    // the renewal row only when a date exists.
    StatusCard(
        glyph = PlanGlyphs.iphone,
        glyphTint = PlanSignal.Blue.textInk(Mac.colors),
        title = "Managed by Apple",
        lead = null,
        rows = listOfNotNull(
            "Plan" to tier.displayName,
            renewal?.let { "Renewal Date" to it },
        ),
        note = "You bought this plan through the App Store, so it changes there.\n" +
            "On your iPhone, open Settings, tap your name, then Subscriptions.",
    )
}

// MARK: - Household member

/**
 * A household member's access — included with the owner's plan.
 */
@Composable
private fun HouseholdMemberCard(tier: Tier, entitlement: Entitlement) {
    val owner = entitlement.householdOwnerName
    // The owner's name may be absent, so fall back to wording that names nobody.
    val lead = if (owner != null) {
        "Included with $owner's household subscription."
    } else {
        "Your access is included with a household subscription."
    }
    StatusCard(
        glyph = PlanGlyphs.person3Fill,
        glyphTint = PlanSwatch.householdTeal,
        title = "Household Plan",
        lead = lead,
        rows = listOf("Plan" to tier.displayName),
        note = "Contact the household owner to make changes to this plan.",
    )
}

/**
 * A full-width status card without a section header: a leading tinted glyph + title, an
 * optional one-line lead, a group of label→value rows, then a closing note.
 */
@Composable
private fun StatusCard(
    glyph: ImageVector,
    glyphTint: Color,
    title: String,
    lead: String?,
    rows: List<Pair<String, String>>,
    note: String,
) {
    // Read once so the card background and every ink shade below use the same palette.
    val colors = Mac.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .managePlanCard(colors)
            .padding(MacTokens.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus)) {
            MacGlyph(glyph, size = MacTokens.IconSize.row, tint = glyphTint)
            Text(text = title, style = PlanType.planName, color = PlanSurface.ink(colors))
        }

        // A null lead leaves no Text at all, so the outer spacing adds no gap for it.
        if (lead != null) {
            Text(text = lead, style = PlanType.subheadline, color = PlanSurface.ink(colors, 0.8f))
        }

        // Label → value rows.
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            // An empty list still leaves this zero-height Column in place, so the outer spacing
            // appears on both sides of it.
            rows.forEach { (label, value) ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The label takes all leftover width through weight(1f), which pushes each
                    // value to the trailing edge at its own natural width.
                    Text(text = label, style = PlanType.subheadline, color = PlanSurface.ink(colors, 0.6f), modifier = Modifier.weight(1f))
                    Text(text = value, style = PlanType.subheadline.copy(fontWeight = FontWeight.Medium), color = PlanSurface.ink(colors))
                }
            }
        }

        // The note uses the same 0.8 ink shade as the lead, which keeps both lighter than the
        // title and the values.
        Text(text = note, style = PlanType.subheadline, color = PlanSurface.ink(colors, 0.8f))
    }
}

// Accepts either epoch seconds or an ISO-8601 instant and formats it as a local date.
private fun renewalDate(expiresAt: String?): String? {
    val raw = expiresAt ?: return null
    // Numeric input is read as epoch seconds, fractions allowed; "1700000000.5" becomes
    // 1700000000500 ms. This check runs first because an ISO string never parses as a number.
    raw.toDoubleOrNull()?.let { seconds ->
        return Instant.ofEpochMilli((seconds * 1000).toLong())
            .let { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(it) }
    }
    // Text that is neither numeric nor a valid ISO-8601 instant yields null instead of throwing.
    val instant = runCatching { Instant.parse(raw) }.getOrNull() ?: return null
    // The date is shown in the system time zone, so near midnight it can differ from the UTC
    // calendar day.
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(instant)
}

/**
 * Opens a legal document as a settings page, or in the browser where there is no settings pane.
 */
private fun planFooterOpen(navigator: SettingsPaneNavigator?, type: LegalDocumentType) {
    if (navigator != null) {
        navigator.push(SettingsPage(type.title) { openLegalDocument(type) })
    } else {
        openInBrowser(type.url)
    }
}

@Composable private fun PlanFooter(
    showsBillingTerms: Boolean,
    navigator: SettingsPaneNavigator?,
) {
    val c = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showsBillingTerms) {
            Text(
                text = "Payments handled securely by Paddle.",
                modifier = Modifier.fillMaxWidth(),
                color = PlanSurface.ink(c, 0.6f),
                style = PlanType.caption,
                textAlign = TextAlign.Center,
            )
        }
        // Laid out as one phrase: "<Terms> and <Privacy>".
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            LegalLink("Terms of Use (EULA)") { planFooterOpen(navigator, LegalDocumentType.TermsOfService) }
            Text(
                text = "and",
                color = PlanSurface.ink(c, 0.6f),
                style = PlanType.caption,
            )
            LegalLink("Privacy Policy") { planFooterOpen(navigator, LegalDocumentType.PrivacyPolicy) }
        }
    }
}

@Composable private fun LegalLink(
    title: String,
    onClick: () -> Unit,
) {
    // Remembered so recomposition keeps the same source; with no indication, a tap shows no visual
    // feedback.
    val source = remember { MutableInteractionSource() }
    Text(
        text = title,
        color = PlanSurface.ink(Mac.colors, 0.5f),
        style = PlanType.captionUnderlined,
        modifier = Modifier
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick),
    )
}

/**
 * Runs a purchase call: clears the previous result, marks the page as purchasing, then
 * reports the outcome as a success message or as a purchase error.
 */
private fun checkout(
    inert: Boolean,
    scope: CoroutineScope,
    billingState: MutableState<PlanBilling>,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<PlanError?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    source: PurchaseSource,
    billedBy: PlanBilling = billingState.value,
    call: suspend () -> PaddleOutcome,
) {
    // When inert, nothing is changed and no call starts, so no purchasing flag is left set.
    if (inert) return
    purchaseSourceState.value = source
    // Earlier error and success text are cleared before the call, so an old result never shows
    // beside a new purchase.
    purchaseErrorState.value = null
    switchedMessageState.value = null
    isPurchasingState.value = true
    scope.launch {
        val outcome = call()
        // The purchasing flag drops before either result is written, whatever the outcome.
        isPurchasingState.value = false
        // billedBy is read when checkout is called, so the success message names the billing
        // selected at click time, even if billingState changes while the call runs.
        switchedMessageState.value = outcome.successMessage(billedBy)
        // A null message means no error is shown; purchaseErrorState stays null from the reset
        // above.
        val message = outcome.message() ?: return@launch
        val title = if (outcome == PaddleOutcome.NotAvailable) "Purchase Not Available" else "Purchase Failed"
        purchaseErrorState.value = PlanError(title, message)
    }
}

/**
 * Opens this household's Paddle management page through the checkout, for the household's
 * user, and shows the failure message if there is one.
 */
private fun manage(
    inert: Boolean,
    scope: CoroutineScope,
    manageFailedState: MutableState<String?>,
    model: HouseholdModel,
) {
    if (inert) return
    manageFailedState.value = null
    scope.launch {
        val outcome = model.checkout.manage(model.userId)
        manageFailedState.value = outcome.manageMessage()
    }
}

/** Handles a click on the [target] plan according to the action decided for it. */
private fun act(
    tier: Tier,
    entitlement: Entitlement,
    paidBilling: PlanBilling?,
    billingState: MutableState<PlanBilling>,
    browserTierState: MutableState<Tier?>,
    model: HouseholdModel,
    inert: Boolean,
    scope: CoroutineScope,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<PlanError?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    manageFailedState: MutableState<String?>,
    pendingChangeState: MutableState<PlanChange.Move?>,
    target: Tier,
    price: String,
) {
    when (
        val action = PlanAction.decide(
            current = tier,
            source = entitlement.source,
            paidBilling = paidBilling,
            target = target,
            billing = billingState.value,
            price = price,
        )
    ) {
        is PlanAction.Confirm -> pendingChangeState.value = action.move
        PlanAction.Checkout -> {
            // The target tier is recorded before checkout runs, so it is set even when inert.
            browserTierState.value = target
            checkout(
                inert = inert,
                scope = scope,
                billingState = billingState,
                purchaseSourceState = purchaseSourceState,
                purchaseErrorState = purchaseErrorState,
                switchedMessageState = switchedMessageState,
                isPurchasingState = isPurchasingState,
                source = PurchaseSource.Plan,
            ) { model.checkout.subscribe(target, billingState.value, model.userId) }
        }
        PlanAction.Portal -> manage(inert, scope, manageFailedState, model)
        // Sign-in and no-op actions change no state here.
        PlanAction.SignIn -> Unit
        PlanAction.None -> Unit
    }
}

/**
 * Price-button handler of a tier card: runs the plan action for [cardTier] at the shown [price].
 */
private fun tierPriceAction(
    cardTier: Tier,
    tier: Tier,
    entitlement: Entitlement,
    paidBilling: PlanBilling?,
    billingState: MutableState<PlanBilling>,
    browserTierState: MutableState<Tier?>,
    model: HouseholdModel,
    inert: Boolean,
    scope: CoroutineScope,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<PlanError?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    manageFailedState: MutableState<String?>,
    pendingChangeState: MutableState<PlanChange.Move?>,
    price: String,
) {
    // The card's tier and price are passed last, after the shared state.
    act(
        tier, entitlement, paidBilling, billingState, browserTierState, model, inert,
        scope, purchaseSourceState, purchaseErrorState, switchedMessageState, isPurchasingState,
        manageFailedState, pendingChangeState, cardTier, price,
    )
}

private fun confirmPlanChange(
    pendingChangeState: MutableState<PlanChange.Move?>,
    model: HouseholdModel,
    inert: Boolean,
    scope: CoroutineScope,
    billingState: MutableState<PlanBilling>,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<PlanError?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    change: PlanChange.Move,
) {
    // Cleared before checkout starts, so the pending move is dropped whether the purchase
    // succeeds, fails or is skipped.
    pendingChangeState.value = null
    // Checkout uses the billing captured in the move, not the current value of billingState.
    checkout(
        inert, scope, billingState, purchaseSourceState, purchaseErrorState,
        switchedMessageState, isPurchasingState, PurchaseSource.Plan, change.billing,
    ) { subscribeToPlan(model, change) }
}

private fun purchaseSeats(
    model: HouseholdModel,
    inert: Boolean,
    scope: CoroutineScope,
    billingState: MutableState<PlanBilling>,
    purchaseSourceState: MutableState<PurchaseSource?>,
    purchaseErrorState: MutableState<PlanError?>,
    switchedMessageState: MutableState<String?>,
    isPurchasingState: MutableState<Boolean>,
    pack: SeatPack,
) {
    // No billing is passed here, unlike plan switches, so seat checkout relies on the default of
    // checkout.
    checkout(
        inert, scope, billingState, purchaseSourceState, purchaseErrorState,
        switchedMessageState, isPurchasingState, PurchaseSource.Seats,
    ) { buySeatPack(model, pack) }
}

private fun setManageSubscriptionTag(semantics: SemanticsPropertyReceiver) {
    semantics.testTag = "planManageSubscriptionPage"
}

/**
 * The billing segments shown in the settings page's trailing slot.
 */
@Composable
private fun RowScope.BillingTrailing(
    currentState: State<PlanBilling>,
    selectState: State<(PlanBilling) -> Unit>,
) {
    BillingSegments(
        billing = currentState.value,
        onSelect = selectState.value,
    )
}

private fun billingTrailingEffect(
    page: SettingsPage,
    currentState: State<PlanBilling>,
    selectState: State<(PlanBilling) -> Unit>,
    disposableScope: DisposableEffectScope,
) = with(disposableScope) {
    // The State holders are passed rather than their values, so the trailing slot reads the
    // current billing and handler on recomposition without being set again.
    page.trailing = { it.BillingTrailing(currentState, selectState) }
    // Without this reset the billing segments would stay in the settings page's trailing slot
    // after this page leaves composition.
    onDispose { page.trailing = null }
}

/**
 * A no-op handler for moves.
 */
private fun ignoreMove(it: PlanChange.Move) { }

private fun setConfirmationTag(semantics: SemanticsPropertyReceiver) {
    semantics.testTag = "planSwitchConfirmation"
}

private fun markHeading(semantics: SemanticsPropertyReceiver) {
    // Marks this node as a heading for accessibility services.
    semantics.heading()
}

@Composable
private fun openLegalDocument(type: LegalDocumentType) {
    LegalDocumentPage(type)
}
