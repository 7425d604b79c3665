package ai.zallavel.desktop.shell

import androidx.compose.runtime.Composable

/**
 * Composition slots the shell renders: they keep the shell free of dependencies on surface
 * internals.
 */
class ShellSlots(
    val mainDetail: @Composable (ShellModel) -> Unit = {},
    val settingsPane: @Composable (SettingsCategory, SettingsPaneNavigator) -> Unit = { _, _ -> },
    // The first-run wizard; null when no wizard is wired in.
    val onboarding: (@Composable (onDone: () -> Unit) -> Unit)? = null,
    // Modal bodies, each given its dismiss callback.
    val sendFeedback: @Composable (onDone: () -> Unit) -> Unit = {},
    val logs: @Composable (onDone: () -> Unit) -> Unit = {},
    /** The library-sync review modal. */
    val librarySyncReview: @Composable (onDone: () -> Unit) -> Unit = {},
    /** The leave-this-household confirmation modal. */
    val leaveHousehold: @Composable (onDone: () -> Unit) -> Unit = {},
    /** The skipped-update reminder modal. */
    val updateReminder: @Composable (onDone: () -> Unit) -> Unit = {},
    /** The update check result modal. */
    val updateResult: @Composable (onDone: () -> Unit) -> Unit = {},
)
