package ai.zallavel.desktop

import androidx.compose.ui.window.ApplicationScope

/**
 * Serves as a no-argument callback that ends the whole Compose application.
 */
internal class ExitApplicationAction(private val scope: ApplicationScope) : () -> Unit {
    override fun invoke() {
        scope.exitApplication()
    }
}
