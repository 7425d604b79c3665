package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.SettingsNote
import androidx.compose.runtime.Composable

/**
 * Each value shows one fixed Note saying what an automation setting sends to the Trash or keeps.
 * None takes a parameter, so the text never changes.
 */
internal object AutomationPaneSingletons {
    val `lambda$1709322773`: @Composable () -> Unit = {
        SettingsNote("After media from a subfolder is filed, the leftover files of each filled type go to the Trash.")
    }

    val `lambda$587493196`: @Composable () -> Unit =
        { SettingsNote("Empty subfolders go to the Trash once their files are moved to a destination.") }
    val `lambda$1067361860`: @Composable () -> Unit = {
        SettingsNote("Files under the limit go to the Trash instead of staying in the watch folder.")
    }

    val `lambda$128506132`: @Composable () -> Unit = {
        SettingsNote("A foreign film or show that arrives in its original language is kept, not trashed.")
    }
}
