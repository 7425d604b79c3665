package ai.zallavel.desktop.settings

/** The messages shown when the settings tour ends. */
object SettingsTourEnding {

    /** Shown when the tour is walked to its end. */
    const val FINISHED = "Tour finished. Your settings are saved."

    /** Shown when the tour is closed before its end. */
    const val SKIPPED = "Tour closed. Restart it any time from Troubleshooting."
}
