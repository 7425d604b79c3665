package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

/**
 * Shows the state of the Jellyfin settings check: the icon, headline and detail all follow the
 * same three states.
 */
@Composable
fun JellyfinReadOnlyRow(
    check: JellyfinSettingsCheck,
    onRecheck: () -> Unit,
) {
    val colors = LocalMacPalette.current
    val title = when (check) {
        JellyfinSettingsCheck.Checking -> "Checking Jellyfin's settings"
        is JellyfinSettingsCheck.Done ->
            if (check.report.isReadOnly) "Jellyfin is read-only" else "One change needed"
        is JellyfinSettingsCheck.Failed -> "Could not reach Jellyfin"
    }
    val detail: String? = when (check) {
        JellyfinSettingsCheck.Checking -> "Making sure every change from here on stays with you."
        is JellyfinSettingsCheck.Done -> check.report.summary
        is JellyfinSettingsCheck.Failed -> check.message
    }
    IntegrationContentRow {
        when (check) {
            JellyfinSettingsCheck.Checking -> {
                // The spinner sits centred in a fixed-width column.
                Box(
                    modifier = Modifier.width(JellyfinTokens.spinnerColumn),
                    contentAlignment = Alignment.Center,
                ) { IntegrationSpinner() }
            }
            is JellyfinSettingsCheck.Done -> IntegrationLeadIcon(
                symbol = if (check.report.isReadOnly) {
                    // The icon, its style and the title all follow isReadOnly, so they stay in
                    // agreement.
                    JellyfinGlyphs.checkmarkShieldFill
                } else {
                    MacGlyphs.exclamationTriangleFill
                },
                style = if (check.report.isReadOnly) {
                    IntegrationLeadIconStyle.Success
                } else {
                    IntegrationLeadIconStyle.Warning
                },
            )
            is JellyfinSettingsCheck.Failed -> IntegrationLeadIcon(
                symbol = JellyfinGlyphs.xmarkOctagonFill,
                style = IntegrationLeadIconStyle.Error,
            )
        }
        // The headline and the detail are read as one live statement.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = MacTokens.Spacing.sm)
                .semantics(mergeDescendants = true) {
                    // Polite announcements wait for current speech to finish, so the move from
                    // checking to a result is read without cutting anything off.
                    liveRegion = LiveRegionMode.Polite
                },
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = colors.primaryText,
                style = MacType.bodySemibold,
            )
            // A null detail leaves the title standing alone.
            if (detail != null) {
                // The summary or error message can be selected and copied, which helps when
                // passing it on.
                SelectionContainer {
                    Text(
                        detail,
                        color = colors.secondaryText,
                        style = MacType.footnote,
                    )
                }
            }
        }
        // The button is off while a check is running, so a second check cannot start before the
        // first reports back.
        IntegrationPlainButton(
            onClick = onRecheck,
            label = "Check Again",
            enabled = check != JellyfinSettingsCheck.Checking,
        )
    }
}

/** A Jellyfin library read that failed outright. */
@Composable
private fun JellyfinLibraryFailure(failure: String) {
    IntegrationIdentBlock(
        title = "Could not read Jellyfin’s library",
        detail = failure,
    )
}
