package ai.zallavel.desktop

import ai.zallavel.desktop.update.UpdateFeed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Posts the "update available" toast only while the window is hidden; the visible
 * window shows the update sheet instead.
 */
internal class UpdateAvailableNotice(
    private val prompt: State<UpdateFeed?>,
    private val visible: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Nothing is posted without a feed.
        val feed = prompt.value ?: return
        if (!visible.value) {
            // The id includes the version, so version 2.4 posts as "app-update-2.4" and each
            // release gets its own id.
            DesktopGraph.notifier.post(
                "app-update-${feed.version}",
                "ZallaVel ${feed.version} is available",
                "Open ZallaVel to see what's new and install it.",
                false,
                "APP_UPDATE",
            )
        }
    }
}
