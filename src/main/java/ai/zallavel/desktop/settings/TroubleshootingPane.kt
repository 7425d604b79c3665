package ai.zallavel.desktop.settings

import ai.zallavel.desktop.hub.OrgoInlineConfirmation
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.StatusPill
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Poll interval used after a successful health check.
 */
private const val HEALTHY_POLL_MILLIS = 60_000L
/**
 * Shorter interval used after a failed check, so recovery is noticed sooner.
 */
private const val UNHEALTHY_POLL_MILLIS = 15_000L

private const val SERVICE_PURPOSE = "Matches your files to their titles and sorts them into your library."
private const val SERVICE_WAITING = "New files wait and are sorted once the server is back."

/**
 * The Troubleshooting pane.
 *
 * Stacks: Service Connectivity (a "Checking"/"Connected"/"Not Connected" state pill with a line about the service
 * below), a replayable Getting Started section (View Onboarding Again + Take the Tour Again), Get Help (Send
 * Feedback, View Logs), Removed Titles, and the destructive "Reset Everything" action.
 */
@Composable
fun TroubleshootingPane(
    store: SettingsStore,
    seams: SettingsSeams,
    navigator: SettingsPaneNavigator,
    health: suspend () -> ProxyClient.HealthCheck,
    feedback: FeedbackEnvironment,
    onViewOnboarding: () -> Unit,
    onTakeTour: () -> Unit,
    onViewLogs: () -> Unit,
) {
    val colors = Mac.colors

    // Live "Removed Titles" count, keyed on the store revision so it is re-read whenever the settings change.
    val storeRevision by store.revision.collectAsState()
    // Keying on the revision re-reads the count only when the store reports a change, not on every
    // recomposition.
    val dismissedCount = remember(storeRevision) { store.dismissedSyncItemKeys.size }

    var check by remember { mutableStateOf<ProxyClient.HealthCheck?>(null) }
    var confirmingDismissed by remember { mutableStateOf(false) }
    var confirmingReset by remember { mutableStateOf(false) }
    var resetting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Scrolls the inline "Removed Titles" confirmation into view once it opens.
    val dismissedConfirmation = remember { BringIntoViewRequester() }
    // The effect restarts whenever the flag changes, but it only scrolls when the confirmation has
    // just opened.
    LaunchedEffect(confirmingDismissed) { if (confirmingDismissed) dismissedConfirmation.bringIntoView() }

    // Live ProxyClient health — polled. Healthy: re-check once a minute. Unhealthy: re-check every 15s.
    LaunchedEffect(Unit) {
        // The effect is keyed on `Unit`, so a single polling loop is started per composition of
        // the pane, not one per recomposition.
        while (true) {
            val result = health()
            check = result
            // The interval follows the latest result. For example, a failed check is retried after
            // 15 s, and once it succeeds the next check waits 60 s. The loop ends only when the
            // effect is cancelled as the pane leaves composition.
            delay(if (result.isOK) HEALTHY_POLL_MILLIS else UNHEALTHY_POLL_MILLIS)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        val live = check
        val (pillText, pillColor) = when {
            live == null -> "Checking" to colors.iconWarning
            live.isOK -> "Connected" to colors.iconSuccess
            else -> "Not Connected" to colors.iconError
        }

        // Service Connectivity — a state pill plus a line describing the service, or why it is unavailable.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Service Connectivity", MacGlyphs.network, trailing = { StatusPill(pillText, pillColor) })
            // Reading `check` into a local lets the null and `isOK` tests smart-cast, which a
            // delegated `var` does not allow.
            val current = check
            // While the first check is still running (`null`), the card shows the service
            // description rather than an error, so the pane never claims an outage before any
            // result exists.
            val summary = if (current == null || current.isOK) SERVICE_PURPOSE
                else current.reason("PC") + " " + SERVICE_WAITING
            Text(summary, style = MacType.subheadline, color = colors.tertiaryText)
        }

        // Getting Started — replay the onboarding screens or the guided tour of Settings.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Getting Started", MacGlyphs.flag)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                GettingStartedRow("View Onboarding Again", icon = MacGlyphs.arrowCounterclockwiseCircle, onClick = onViewOnboarding)
                GettingStartedRow(
                    "Take the Tour Again",
                    icon = MacGlyphs.map,
                    onClick = onTakeTour,
                    trailing = "Replays the short guided tour of the settings that decide how your library behaves",
                )
                Text(
                    "See the welcome screens again, or replay the guided tour of Settings.",
                    style = MacType.callout, color = colors.tertiaryText,
                )
            }
        }

        // Get Help — opens the Feedback page (drill-down) or the log console.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Get Help", MacGlyphs.questionmarkCircle)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                // The lambda is remembered per navigator and feedback pair, so the row receives
                // the same instance across recompositions.
                val sendFeedback = remember(navigator, feedback) {
                    { navigator.push(SettingsPage("Send Feedback") { FeedbackPage(feedback) }) }
                }
                GettingStartedRow("Send Feedback", icon = MacGlyphs.envelope, onClick = sendFeedback)
                GettingStartedRow("View Logs", icon = MacGlyphs.docText, onClick = onViewLogs)
                Text(
                    "Report a bug, ask a question or suggest a feature. A bug report can include the app's recent log with your file paths and titles removed.",
                    style = MacType.callout, color = colors.tertiaryText,
                )
            }
        }

        // Removed Titles — clears the list of dismissed sync items after an inline confirmation.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Removed Titles", MacGlyphs.eyeSlashHeading, iconSize = MacTokens.IconSize.mdPlus)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                Text(
                    "Titles you remove stay removed, even when Radarr or Sonarr still has them.",
                    style = MacType.callout, color = colors.tertiaryText,
                )
                // With nothing to reset, the row and its button are not shown at all.
                if (dismissedCount == 0) {
                    Text("No removed titles", style = MacType.callout, color = colors.tertiaryText)
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Removed titles", style = MacType.body, color = colors.primaryText)
                        Text(
                            "$dismissedCount",
                            style = MacType.body.copy(fontFeatureSettings = "tnum"),
                            color = colors.secondaryText,
                        )
                        // The weighted spacer takes the remaining width and pushes the button to
                        // the trailing edge.
                        Spacer(Modifier.weight(1f))
                        // The button is hidden while the confirmation prompt is showing.
                        if (!confirmingDismissed) {
                            SolidButton(
                                "Reset List",
                                onClick = { confirmingDismissed = true },
                                kind = SolidButtonKind.DestructiveTinted,
                                size = SolidButtonSize.Small,
                                leading = MacGlyphs.arrowCounterclockwise,
                            )
                        }
                    }
                }
                if (confirmingDismissed) {
                    OrgoInlineConfirmation(
                        message = "Any that Radarr or Sonarr still has will come back.",
                        confirmTitle = "Reset",
                        onCancel = { confirmingDismissed = false },
                        onConfirm = {
                            store.resetDismissedSyncItems()
                            confirmingDismissed = false
                        },
                        modifier = Modifier.bringIntoViewRequester(dismissedConfirmation),
                        dialogTitle = "Reset removed titles?",
                    )
                }
            }
        }

        // Reset Everything — returns the app to its first-launch state after an inline confirmation.
        SettingsCard(inset = MacTokens.Settings.cardInset) {
            SettingsCardTitle("Reset Everything", MacGlyphs.arrowCounterclockwise)
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
                Text(
                    "Completely resets the app to its original state. This will disconnect all integrations, remove API keys, clear all requests and activity history, leave your household, reset your subscription tier, clear demo mode data, and remove all saved paths and caches.",
                    style = MacType.callout, color = colors.tertiaryText,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // As in the Removed Titles row, the spacer pushes the button or spinner to the
                    // trailing edge despite `Arrangement.Start`.
                    Spacer(Modifier.weight(1f))
                    if (resetting) {
                        Row(modifier = Modifier.padding(end = MacTokens.Spacing.sm)) {
                            Spinner()
                        }
                        Text("Resetting\u2026", style = MacType.subheadline, color = colors.tertiaryText)
                    } else {
                        SolidButton(
                            "Reset Everything",
                            onClick = { confirmingReset = true },
                            kind = SolidButtonKind.DestructiveTinted,
                            size = SolidButtonSize.Small,
                            enabled = !confirmingReset,
                            leading = MacGlyphs.arrowCounterclockwise,
                        )
                    }
                }
                if (confirmingReset) {
                    OrgoInlineConfirmation(
                        message = "Reset everything? ZallaVel goes back to how it was on first launch, and this cannot be undone: integrations, API keys, requests and activity are cleared, you leave your household and your plan resets.",
                        confirmTitle = "Reset & Leave",
                        onCancel = { confirmingReset = false },
                        onConfirm = {
                            confirmingReset = false
                            resetting = true
                            scope.launch {
                                // The steps run one after another in this coroutine. Each
                                // suspending step finishes before the next begins. The coroutine
                                // belongs to the pane's scope, so it is cancelled if the pane
                                // leaves composition before reaching the end.
                                seams.leaveHousehold()
                                seams.resetPlanToFree()
                                // Demo mode is read from the store before `restoreAllDefaults`
                                // runs, so the test sees the setting as it was before the reset.
                                if (store.isDemoMode) seams.clearDemoData()
                                store.restoreAllDefaults(plexConnected = seams.plexConnected)
                                seams.clearPipelineEvents()
                                seams.resetStatistics()
                                seams.clearImageCache()
                                AppLogger.clearLog()
                                onViewOnboarding()
                                // This line is only reached after every step above has returned,
                                // including the call that replays onboarding.
                                resetting = false
                            }
                        },
                    )
                }
            }
        }

    }
}
