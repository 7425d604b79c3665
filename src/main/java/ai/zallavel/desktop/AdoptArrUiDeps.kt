package ai.zallavel.desktop

import ai.zallavel.desktop.integrations.ArrUiDeps
import ai.zallavel.desktop.stack.LocalProwlarr
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the desktop's [ArrUiDeps] to [LocalProwlarr.adopt], leaving its other options at their defaults.
 */
internal class AdoptArrUiDeps(
    private val deps: ArrUiDeps
) : suspend (CoroutineScope) -> Unit {
    /**
     * adopt runs in the calling coroutine; nothing is launched in the given scope.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        LocalProwlarr.adopt(deps)
    }
}
