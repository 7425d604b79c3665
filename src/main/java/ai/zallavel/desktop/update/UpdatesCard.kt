/*
 * Renders the Updates card from three AppUpdater flows. `state` sets the status text, whether
 * Check is enabled, and whether an "Update to …" button appears. `autoInstall` feeds the switch,
 * and `skippedVersion` adds a Stop Skipping row. Each button hands its work to an UpdatesCard*
 * helper built with the updater. The check runs as a coroutine in this composition's scope. The
 * status text takes the error colour only while the state is UpdateState.Failed.
 */
package ai.zallavel.desktop.update

import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.settings.OrgoToggleRow
import ai.zallavel.desktop.settings.SettingsCardTitle
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * The Updates card on the About pane: where the updater stands, Check for Updates, the
 * automatic-install switch, and the ready or skipped version. [onWhatsNew] shows this
 * version's release notes.
 */
@Composable
fun UpdatesCard(updater: AppUpdater, onWhatsNew: () -> Unit) {
    val colors = Mac.colors
    // This scope is cancelled when the card leaves the composition, and a check launched from it
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the card on every new value, so busy, the status line and the
    // Ready button follow the updater live.
    val state by updater.state.collectAsState()
    val auto by updater.autoInstall.collectAsState()
    val skipped by updater.skippedVersion.collectAsState()
    // A check can't be asked for while one is running or a download or install is in flight.
    val busy = state is UpdateState.Checking || state is UpdateState.Downloading || state is UpdateState.Installing
    SettingsCard(inset = MacTokens.Settings.cardInset) {
        SettingsCardTitle("Updates", MacGlyphs.arrowDownToLine)
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            // The skipped version is passed in as well, so the status wording can take a skipped
            // release into account.
            Text(
                UpdateCopy.status(state, updater.installedVersion, skipped),
                color = if (state is UpdateState.Failed) colors.errorText else colors.secondaryText,
                style = MacType.body,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // UpdatesCardCheckNow(updater) is handed to launch as its block, so it must be a
                // suspending CoroutineScope lambda. Each enabled click starts a new coroutine.
                SolidButton(
                    label = UpdateCopy.CHECK,
                    onClick = { scope.launch(block = UpdatesCardCheckNow(updater)) },
                    enabled = !busy,
                )
                // A downloaded version can be offered again from here, skipped or not.
                (state as? UpdateState.Ready)?.let { ready ->
                    SolidButton(
                        label = "Update to ${ready.feed.version}\u2026",
                        onClick = UpdatesCardShowReady(updater),
                        kind = SolidButtonKind.Prominent,
                    )
                }
                // What's New is offered in every state. It doesn't depend on busy or on a ready
                // download.
                SolidButton(label = "What's New", onClick = onWhatsNew)
            }
            // The row exists only while skippedVersion is non-null, and the version is shown as
            // the flow holds it.
            skipped?.let { version ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "You skipped ZallaVel $version.",
                        color = colors.tertiaryText,
                        style = MacType.callout,
                        modifier = Modifier.weight(1f),
                    )
                    SolidButton(label = "Stop Skipping", onClick = UpdatesCardUnskip(updater))
                }
            }
            SettingsRowDivider()
            // The switch is given the current autoInstall value. What it shows therefore follows
            // the updater's flow, not a local copy.
            OrgoToggleRow(auto, UpdatesCardAutoInstall(updater)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
                    Text(UpdateCopy.AUTO_TOGGLE, color = colors.primaryText, style = MacType.bodyMedium)
                    Text(UpdateCopy.AUTO_NOTE, color = colors.tertiaryText, style = MacType.callout)
                }
            }
        }
    }
}
