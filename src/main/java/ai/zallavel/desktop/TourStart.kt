package ai.zallavel.desktop

import ai.zallavel.desktop.settings.SettingsTourController
import ai.zallavel.desktop.shell.ShellPreview

internal class TourStart(private val tour: SettingsTourController) {
    suspend operator fun invoke() {
        // Does nothing unless ShellPreview.startsTour is set. The flag is read on each call.
        if (ShellPreview.startsTour) tour.start()
    }
}
