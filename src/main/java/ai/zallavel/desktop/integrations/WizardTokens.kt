package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Fixed metrics and colours for the setup wizard, partly taken from the shared macOS tokens. */
internal object WizardTokens {
    /**
     * Follows MacTokens spacing, so changing that token resizes the fields too.
     */
    val fieldHeight = MacTokens.Spacing.xxl
    val pickerSmall = 200.dp
    val confirmationMessageMin = 280.dp
    val dropdownMinWidth = 180.dp
    val dropdownMaxHeight = 340.dp

    val floatingButtonClearance = 80.dp

    val floatingShadowRadius = MacTokens.Spacing.md

    /**
     * pickerTrack and dimmedRow share 0.55 but stay separate so each can change alone.
     */
    const val pickerTrack = 0.55f

    const val muted = 0.6f

    const val dimmedRow = 0.55f

    const val spinnerScale = 0.8f

    const val panelTintPurple = 0.35f

    // Fixed colours, not taken from MacTokens.
    val detailSheetBackground = Color(0xFF0F0F1A)
    /**
     * Link and quick-setup colours each come in Purple, Dark and Light variants, picked by name
     * suffix.
     */
    val linkPurple = Color(0xFFE0FAFF)
    val linkDark = Color(0xFF03DAC6)
    val linkLight = Color(0xFF0066CC)
    val warningOnPurple = Color(0xFFFFEE99)
    val quickSetupPurple = Color(0xFF00BCD4)
    val quickSetupDark = Color(0xFF03DAC6)
    val quickSetupLight = Color(0xFF018786)
}
