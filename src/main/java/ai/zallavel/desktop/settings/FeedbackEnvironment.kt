package ai.zallavel.desktop.settings

import ai.zallavel.core.feedback.FeedbackInstallId
import ai.zallavel.core.feedback.FeedbackOutbox
import ai.zallavel.core.settings.SettingsStore
import java.awt.Window

/**
 * What sending feedback needs from the desktop shell: the [FeedbackOutbox] and the install id,
 * the settings store, the seams, and an owner window for dialogs.
 */
class FeedbackEnvironment(
    val outbox: FeedbackOutbox,
    val store: SettingsStore,
    val seams: SettingsSeams,
    val installId: FeedbackInstallId,
    /** Supplies the owner window for dialogs. */
    val window: () -> Window?,
)
