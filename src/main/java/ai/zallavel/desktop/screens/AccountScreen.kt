package ai.zallavel.desktop.screens

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.AccountState
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SettingsNote
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.plan.PlanCard
import ai.zallavel.desktop.plan.PlanPreview
import ai.zallavel.desktop.plan.PlanStatePreview
import ai.zallavel.desktop.hub.OrgoInlineConfirmation
import ai.zallavel.desktop.settings.SettingsCardTitle
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.signin.AccountRules
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow

/**
 * The account screen.
 *
 * Signed out, it offers the ways to sign in. Signed in, it shows who you are,
 * the ways you can sign in, and your plan.
 *
 * @param model the account the screen reads and acts on.
 * @param householdModel passed on to the plan card and the plan preview.
 * @param navigator passed on to the plan card and the plan preview.
 */
@Composable
public fun AccountScreen(
    model: AccountModel,
    householdModel: HouseholdModel,
    navigator: SettingsPaneNavigator,
) {
    val state by model.state.collectAsState()

    // A plan-state preview applies itself once when the screen opens.
    if (PlanStatePreview.current != null) {
        // Keyed on Unit, so the preview is applied once each time this effect enters composition,
        // not on every state change.
        LaunchedEffect(Unit) {
            PlanPreview.apply(navigator, householdModel)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
    ) {
        // Starting is checked first, so the spinner shows even when a preview would force the
        // signed-in view. Sign-in is offered only when neither applies and the preview allows it.
        when {
            // The session check has not finished yet.
            state.starting -> Spinner()
            state.signedIn || AccountPreview.showsSignedIn ->
                SignedIn(state, model, householdModel, navigator)
            AccountPreview.available(state) -> SignIn(model)
            // Nothing to offer: render nothing.
            else -> Unit
        }
    }
}

/** One titled group of account rows in a settings card. */
@Composable
private fun Group(
    heading: String,
    icon: ImageVector,
    footer: String? = null,
    rows: @Composable ColumnScope.() -> Unit,
) {
    SettingsCard(inset = MacTokens.Settings.cardInset) {
        SettingsCardTitle(heading, icon)
        SettingsRowDivider()
        rows()
        // The note appears only when a footer is given.
        footer?.let { SettingsNote(it) }
    }
}

@Composable
private fun SignIn(
    model: AccountModel,
) {
    val colors = Mac.colors
    SettingsCard(inset = MacTokens.Settings.cardInset) {
        SettingsCardTitle("Account", MacGlyphs.personCropCircle)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
                Text(
                    "Use ZallaVel on all your devices",
                    color = colors.primaryText,
                    style = MacType.bodyMedium,
                )
                Text(
                    "Keep one plan, one household and your requests on every device.",
                    color = colors.tertiaryText,
                    style = MacType.callout,
                )
            }
            AccountSignInRows(model)
        }
    }
}

@Composable
private fun SignedIn(
    state: AccountState,
    model: AccountModel,
    householdModel: HouseholdModel,
    navigator: SettingsPaneNavigator,
) {
    val colors = Mac.colors
    // Progress or the last error of a sign-out or a link.
    var status by remember { mutableStateOf<AccountStatus>(AccountStatus.Idle) }
    // Whether the in-flight action is linking, so the right line names it.
    var linking by remember { mutableStateOf(false) }
    // Starts with the sign-out confirmation open when the account preview is the sign-out one, so
    // that state can be shown without a click.
    var confirmsSignOut by remember { mutableStateOf(AccountPreview.current == AccountPreview.SignOut) }
    // Any action in flight disables Sign Out and every Link button, so only one sign-out or link
    // runs at a time.
    val busy = status == AccountStatus.Working
    val email = AccountPreview.email(state)
    val identities = AccountPreview.identities(state)
    // Providers from the config that the current identities do not already cover; when empty, the
    // whole link row is hidden.
    val addable = AccountRules.addableProviders(AccountPreview.config(state), identities)

    SettingsCard(inset = MacTokens.Settings.cardInset) {
        SettingsCardTitle("Account", MacGlyphs.personCropCircle)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            // Who is signed in: monogram, selectable email and sign-in methods.
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AccountMonogram(email)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                ) {
                    SelectionContainer {
                        // A long email keeps both its start and its end on the single line.
                        Text(
                            text = email ?: "Your ZallaVel account",
                            color = colors.primaryText,
                            style = MacType.bodyMedium,
                            overflow = TextOverflow.MiddleEllipsis,
                            maxLines = 1,
                        )
                    }
                    // When there is no methods line, the row shows the email alone.
                    AccountRules.methodsLine(identities)?.let {
                        Text(it, color = colors.tertiaryText, style = MacType.callout)
                    }
                }
                SolidButton(
                    label = "Sign Out…",
                    onClick = { confirmsSignOut = true },
                    enabled = !busy,
                    size = SolidButtonSize.Compact,
                )
            }

            // Confirming clears linking first, so the status line reads "Signing out." rather than
            // the browser prompt left by an earlier link.
            if (confirmsSignOut && !busy) {
                OrgoInlineConfirmation(
                    message = "Sign out of ZallaVel? Signing out keeps your account and its data.",
                    confirmTitle = "Sign Out",
                    onCancel = { confirmsSignOut = false },
                    onConfirm = {
                        confirmsSignOut = false
                        linking = false
                        status = AccountStatus.Working
                        model.signOut { failure ->
                            status = failure?.let { AccountStatus.Failed(it.message) } ?: AccountStatus.Idle
                        }
                    },
                )
            }

            // Further sign-in methods that can be linked to this account.
            if (addable.isNotEmpty()) {
                SettingsRowDivider()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    ) {
                        Text(
                            "Add another way to sign in",
                            color = colors.primaryText,
                            style = MacType.bodyMedium,
                        )
                        Text(
                            "Either one opens this account on any device.",
                            color = colors.tertiaryText,
                            style = MacType.callout,
                        )
                    }
                    // One Link button per addable provider, in the order AccountRules returns
                    // them.
                    for (provider in addable) {
                        SignInProviderButton(
                            provider = provider,
                            title = "Link ${provider.displayName}",
                            enabled = !busy,
                            fillsRow = false,
                        ) {
                            // Set before the status so the status line names the browser step and
                            // offers its cancel action.
                            linking = true
                            status = AccountStatus.Working
                            // A link failure with a null or empty message returns to Idle instead
                            // of showing a blank error line. Sign-out failures, by contrast,
                            // always show as Failed.
                            model.link(provider) { failure ->
                                status = failure?.message?.takeIf { it.isNotEmpty() }
                                    ?.let { AccountStatus.Failed(it) } ?: AccountStatus.Idle
                            }
                        }
                    }
                }
            }

            // One status line: progress, or the last error.
            if (status != AccountStatus.Idle) {
                // The cancel action is offered only while linking, where it calls cancelBrowser;
                // signing out has none.
                AccountStatusLine(
                    status,
                    "",
                    if (linking) "Continue in your browser to finish." else "Signing out.",
                    if (linking) ({ model.cancelBrowser() }) else null,
                )
            }
        }
    }

    // Copied to locals so the null checks below smart-cast; a property read on state may not
    // smart-cast.
    val entitlement = state.entitlement
    val household = state.household
    // A plan-state preview shows its own standing instead of the loaded one.
    val previewStanding = PlanStatePreview.current?.standing
    // Order matters. A plan-state preview wins over a load error, a load error wins over loaded
    // data, and an empty Plan group stands in until both entitlement and household are present.
    when {
        previewStanding != null -> SettingsCard(inset = MacTokens.Settings.cardInset) {
            PlanCard(previewStanding, householdModel, navigator)
        }
        state.loadError != null -> Group("Plan", MacGlyphs.creditcard) {
            ErrorRow(state.loadError)
            SettingsRowDivider()
            // Disabled while a reload runs, and shows its progress instead, so repeated clicks
            // start no extra reloads.
            TextActionRow(
                label = "Try again",
                enabled = !state.loading,
                busy = state.loading,
                onClick = { model.reload() },
            )
        }
        // HouseholdStanding needs both values, so either one missing falls through to the empty
        // Plan group.
        entitlement != null && household != null -> SettingsCard(inset = MacTokens.Settings.cardInset) {
            PlanCard(HouseholdStanding(entitlement, household), householdModel, navigator)
        }
        else -> Group("Plan", MacGlyphs.creditcard) {}
    }
}
