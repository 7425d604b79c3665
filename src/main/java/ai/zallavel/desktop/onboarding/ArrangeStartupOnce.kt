package ai.zallavel.desktop.onboarding

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.stack.StartupPrograms

/** Arranges the startup programs once. */
internal class ArrangeStartupOnce(private val store: SettingsStore) {
    /**
     * Passes through the string StartupPrograms.arrangeOnce returns, unchanged.
     */
    suspend operator fun invoke(): String? = StartupPrograms.arrangeOnce(store)
}
