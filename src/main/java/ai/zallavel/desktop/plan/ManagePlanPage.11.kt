package ai.zallavel.desktop.plan

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.settings.LegalDocumentPage
import ai.zallavel.desktop.settings.LegalDocumentType
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.net.URI
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The no-plan state for the shared [PlanSection]: loading, unavailable (with a
 * retry), needs sign-in, or — signed in and settled with no plan — the free tier
 * to pick.
 */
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
    val priceText = LocalPlanPriceText.current
    val scope = rememberCoroutineScope()
    // Billing defaults to yearly. The choice is held only in composition and resets when the page
    // leaves it.
    var billing by remember { mutableStateOf(PlanBilling.Yearly) }
    // Whether the current price is still loading (drives the card skeleton).
    val currentLoading = priceText({ model.forTier(Tier.Free) }, billing) == null
    // Scrolled into view when a pick needs sign-in first.
    val signInCard = remember { BringIntoViewRequester() }
    // The tier offered while there is no plan.
    val cardTier = Tier.Free
    PlanSection(
        current = null, billing = billing, loading = currentLoading, forTier = { priceText(model::forTier, it) },
        signedOutAction = {
            var signing by remember { mutableStateOf(false) }
            var showTemplate by rememberSaveable { mutableStateOf(false) }
            LaunchedEffect(Unit) { if (focusTier != null) showTemplate = true }
            Column(
                Modifier.requiredWidth(320.dp).bringIntoViewRequester(signInCard),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Choose the plan first, then sign in.
                PrimaryButton(onClick = { showTemplate = true }, enabled = !signing) {
                    if (signing) InlineSpinner()
                    Text(if (signing) "Signing in…" else "Choose a plan")
                }
                // signing is set before promote, so both this link and the button disable
                // immediately and a second sign-in can't start.
                Link("Already subscribed? Sign in", onClick = { signing = true; model.promote() }, enabled = !signing)
            }
            if (showTemplate) PlanTemplateSheet(model, onDismiss = { showTemplate = false }, focusTier = focusTier)
        },
        switchEnabled = loadError == null && !loading,
        card = {
            ErrorLine(if (!signedIn) "Sign in to manage your plan" else "Plan unavailable", onRetry)
        },
        onMyPlan = { model.openBillingPortal(page) }, onInvoices = { model.openBillingPortal(page) },
        selected = billing, onSelect = { billing = it },
        onPick = { price ->
            if (PlanAction.decide(null, null, null, cardTier, billing, price) == PlanAction.SignIn) {
                // bringIntoView suspends, so it runs in the composition scope. Only a pick that
                // decide maps to SignIn scrolls the sign-in card into view.
                scope.launch { signInCard.bringIntoView() }
            }
        },
        isCurrent = null, // no current plan — only the free fallback card is offered
        billingPortalError = model.billingPortalError,
        onClearPortalError = model::clearBillingPortalError,
        initialTier = focusTier,
    )
}

/** The Manage Plan page body for a household with a plan standing. */
@Composable
private fun ManagePlanContent(
    model: HouseholdModel,
    standing: HouseholdStanding,
    focusTier: Tier?,
    navigator: SettingsPaneNavigator?,
    page: SettingsPage?,
) {
    val offline = LocalOffline.current
    val account = model.account
    var billing by remember { mutableStateOf(PlanBilling.Yearly) }
    var purchaseError by remember { mutableStateOf<PlanError?>(null) }
    // Where the failed purchase was started; its error is shown only there.
    val placement = model.purchaseSource

    // The purchase error at its own placement, scrolled into view when it appears.
    @Composable
    fun ErrorRow(at: PurchaseSource) {
        val error = purchaseError ?: return
        // An error started from another placement renders nothing here, so it appears in exactly
        // one row.
        if (placement != at) return
        val requester = remember { BringIntoViewRequester() }
        // Keyed on the error, so each new error scrolls its row into view again, even at the same
        // placement.
        LaunchedEffect(error) { requester.bringIntoView() }
        ManagePlanErrorRow(error.title, error.message, { purchaseError = null }, Modifier.bringIntoViewRequester(requester))
    }

    // contentKey uses the standing's class, so only a change of kind (Free, Active, Canceled)
    // animates. A new plan within the same kind updates in place.
    AnimatedContent(
        targetState = standing,
        contentKey = { it::class },
    ) { c ->
        PlanSection(
            current = when (c) { is HouseholdStanding.Active, is HouseholdStanding.Canceled -> c.plan.tier; else -> null },
            billing = billing,
            forTier = model::forTier,
            onMyPlan = if (c is HouseholdStanding.Free) null else ({ model.openBillingPortal(page) }),
            onInvoices = { model.openBillingPortal(page) },
            upgradeEnabled = !offline && !model.transitionPending,
            errorRow = { at -> ErrorRow(at) },
            selected = billing, onSelect = { billing = it },
            onPick = paidPickGate(model::forTier, offline, { purchaseError = it }, account.signedIn) { quote, planBilling ->
                model.plan(quote.tier, planBilling, purchaseSource = PurchaseSource.Unavailable, at = page)
            },
            isCurrent = when (c) {
                is HouseholdStanding.Active, is HouseholdStanding.Canceled -> { t, b -> t == c.plan.tier && b == c.plan.billing }
                is HouseholdStanding.Free -> { _, _ -> false }
            },
            focusedHeader = focusTier?.let { "Ready whenever you are" },
            focusTier = focusTier,
            modifier = Modifier.semantics { testTag = "planSwitched" },
        )
    }
}

/** Monthly / yearly billing choice. */
@Composable
private fun BillingPicker(selected: PlanBilling, onSelect: (PlanBilling) -> Unit) {
    // Latest values for the click handlers.
    val current by rememberUpdatedState(selected)
    // Click handlers created once still call the latest onSelect and compare against the latest
    // selection.
    val select by rememberUpdatedState(onSelect)
    // selectableGroup marks the options as one single-choice group for accessibility.
    Row(Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PlanBilling.entries.forEach { option ->
            Text(
                option.name,
                Modifier.selectable(selected = option == current, onClick = { select(option) }),
            )
        }
    }
}

/** Percent saved by paying yearly instead of monthly, read from the two price labels. */
private fun annualSavingPercent(monthly: String, yearly: String): Int? {
    // The number in a price label: its digits and decimal point.
    fun amount(label: String): Double? = label.filter { it.isDigit() || it == '.' }.toDoubleOrNull()
    val perMonth = amount(monthly) ?: return null
    val perYear = amount(yearly) ?: return null
    // Guards the division. A zero or negative monthly amount yields null instead of infinity or a
    // meaningless percent.
    if (perMonth <= 0.0) return null
    // Example: "$10.00" monthly and "$96.00" yearly give 1 - 96 / 120 = 0.2, returned as 20. A
    // yearly price above twelve months gives a negative result.
    return ((1 - perYear / (perMonth * 12)) * 100).roundToInt()
}

/** Links to the legal documents under the plan. */
@Composable
private fun PlanFooter(navigator: SettingsPaneNavigator?) {
    // Opens the document in the settings pane, or in the browser without one.
    fun open(type: LegalDocumentType) {
        if (navigator != null) {
            navigator.push(SettingsPage(type.title) { LegalDocumentPage(type) })
        } else if (Desktop.isDesktopSupported()) {
            // A failure to browse, such as a malformed URI or no handler, is swallowed, so the
            // click does nothing.
            runCatching { Desktop.getDesktop().browse(URI(type.url)) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        LegalDocumentType.entries.forEach { type -> Link(type.title, onClick = { open(type) }) }
    }
}
