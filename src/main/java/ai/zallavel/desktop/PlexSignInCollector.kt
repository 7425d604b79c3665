package ai.zallavel.desktop

import ai.zallavel.desktop.stack.PlexFirstSetup
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs [PlexFirstSetup.afterSignIn] for every value that reaches it.
 */
internal class PlexSignInCollector(private val setup: PlexFirstSetup) : FlowCollector<Boolean> {
    /**
     * The value is ignored; upstream filtering decides which emissions arrive here.
     */
    override suspend fun emit(value: Boolean) {
        setup.afterSignIn()
    }
}
