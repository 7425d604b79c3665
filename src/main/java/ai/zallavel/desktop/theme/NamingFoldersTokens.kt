package ai.zallavel.desktop.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Naming and Folders screen design tokens.
 *
 * Color comes from [NamingFoldersColors] (theme-aware); numeric tokens (sizes, key opacities)
 * live here.
 */
object NamingFoldersTokens {

    val tokenPillHorizontal = 10.dp
    val categoryIconGlyph = 22.dp

    val tagMinHeight = 28.dp
    val loadingMinHeight = 100.dp

    /**
     * Names carry the dp value, so a different size needs a new name rather than a changed value.
     */
    val d16 = 16.dp

    val d20 = 20.dp

    val d22 = 22.dp

    val d28 = 28.dp

    val d32 = 32.dp

    val d48 = 48.dp

    /** Line height for the preview caption text. */
    val previewLineHeight = 15.sp

    const val dragSwapFraction = 0.5f

    val dragTokenWidth = 120.dp

    /**
     * 1.02 is a 2% enlargement; trashPressedScale 0.92 is an 8% shrink.
     */
    const val dragActiveScale = 1.02f

    const val dragDimmed = 0.5f

    val dragPriorityRowHeight = 52.dp
    val dragRuleRowHeight = 90.dp

    const val trashPressedScale = 0.92f

    const val trashDisabled = 0.4f

    const val trashHover = 0.9f

    /**
     * These alphas repeat the literals in NamingFoldersColors, which doesn't read them; change
     * both together.
     */
    const val pillInactive = 0.06f

    const val subtleBorderLight = 0.08f
    const val inputBorderLight = 0.15f

    const val infoPaneLight = 0.10f
    const val infoPaneDark = 0.08f
    const val infoPanePurple = 0.12f

    const val quickSetupBackgroundPurple = 0.40f
    const val quickSetupBackgroundDark = 0.15f
    const val quickSetupBackgroundLight = 0.12f
    const val quickSetupBorderPurple = 0.90f
    const val quickSetupBorderDark = 0.50f
    const val quickSetupBorderLight = 0.40f
    const val quickSetupSelectedPurple = 0.25f
    const val quickSetupSelectedDark = 0.20f
    const val quickSetupSelectedLight = 0.15f

    const val glassButtonDisabled = 0.4f

    const val themeDividerDark = 0.28f
    const val themeDividerLight = 0.24f
}
