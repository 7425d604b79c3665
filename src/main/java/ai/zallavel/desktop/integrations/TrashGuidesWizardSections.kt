package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

private const val HALF_TURN = 180f

@Composable
fun TrashWizardEmbeddedContent(
    state: TrashWizardState,
    progress: String?,
    change: (() -> Unit) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
    ) {
        RootFolderSectionIfNeeded(state)
        SettingsRows(state, change)
        // The progress row appears only while a progress message is present.
        progress?.let { ProgressRow(it) }
        // The result view is omitted until a result exists.
        state.result?.let { ResultView(state, it) }
    }
}

private val MacPalette.link: Color
    get() = when (kind) {
        MacThemeKind.Purple -> WizardTokens.linkPurple
        MacThemeKind.Dark -> WizardTokens.linkDark
        MacThemeKind.Light -> WizardTokens.linkLight
    }

/**
 * Purple gets a dedicated warning colour; the other themes reuse the palette's iconWarning.
 */
private val MacPalette.warningText: Color
    get() = if (kind == MacThemeKind.Purple) WizardTokens.warningOnPurple else iconWarning

private val MacPalette.quickSetupIconTint: Color
    get() = when (kind) {
        MacThemeKind.Purple -> WizardTokens.quickSetupPurple
        MacThemeKind.Dark -> WizardTokens.quickSetupDark
        MacThemeKind.Light -> WizardTokens.quickSetupLight
    }

/**
 * Black track at 8% alpha on light themes and 55% otherwise, so it stays visible on either
 * background.
 */
private val MacPalette.pickerTrack: Color
    get() = MacColors.black.copy(alpha = if (isLight()) 0.08f else 0.55f)

private val calloutSemibold: TextStyle get() = MacType.callout.copy(fontWeight = FontWeight.SemiBold)
