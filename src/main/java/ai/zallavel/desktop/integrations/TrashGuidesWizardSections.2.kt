package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.macBackground
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal data class WizardRootFolderChoice(val path: String, val source: String)

@Composable
internal fun TrashWizardStandaloneContent(
    state: TrashWizardState,
    progress: String?,
    hasConnection: Boolean,
    change: (() -> Unit) -> Unit,
    onCancel: () -> Unit,
    onConfirmOverride: () -> Unit,
) {
    val colors = Mac.colors

    Box(
        modifier = Modifier
            .width(MacTokens.Modal.mediumWidth)
            .heightIn(min = MacTokens.Modal.mediumHeight)
            .macBackground(colors)
    ) {
        // The column scrolls beneath the floating button row, so its extra bottom padding of
        // floatingButtonClearance keeps the last section from ending up hidden behind the buttons.
        Column(
            modifier = Modifier
                .matchParentSize()
                .verticalScroll(rememberScrollState())
                .padding(MacTokens.Modal.padding)
                .padding(bottom = WizardTokens.floatingButtonClearance),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
            horizontalAlignment = Alignment.Start,
        ) {
            HeaderSection()
            HorizontalDivider(thickness = MacTokens.Border.thin, color = colors.wash(.20f))

            QualityProfileNotice(state.serverType)
            RootFolderSectionIfNeeded(state)
            ConfigurationInfoSection(state.serverType)
            SettingsRows(state, change)
            InfoBox(state.serverType)
            AttributionSection(state.serverType)

            progress?.let { ProgressRow(it) }
            state.result?.let { ResultView(state, it) }

            if (state.isConfirmingOverride) {
                // Cancelling here only clears the confirmation flag, which enables Apply again.
                // Nothing else in the state changes.
                OverrideConfirmation(
                    serverType = state.serverType,
                    onCancel = { state.isConfirmingOverride = false },
                    onConfirm = onConfirmOverride,
                )
            }
        }

        // This row is declared after the column, so it draws on top of the scrolled content at the
        // bottom-end corner.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = MacTokens.Modal.padding, bottom = MacTokens.Modal.padding),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons share one shadow so they match while floating over the content.
            val floatingShadow = Modifier.macShadow(
                color = MacColors.black.copy(alpha = .30f),
                radius = WizardTokens.floatingShadowRadius,
                y = MacTokens.Shadow.y,
            )
            SolidButton("Cancel", onCancel, floatingShadow)
            // Apply never runs the change itself. It only raises the override confirmation, and
            // onConfirmOverride does the real work. The button stays disabled while that
            // confirmation is open, so it cannot be raised twice.
            IntegrationPrimaryButton(
                text = state.applyTitle,
                onClick = { state.isConfirmingOverride = true },
                modifier = floatingShadow,
                enabled = !state.isApplyDisabled(hasConnection) && !state.isConfirmingOverride,
            )
        }
    }
}
