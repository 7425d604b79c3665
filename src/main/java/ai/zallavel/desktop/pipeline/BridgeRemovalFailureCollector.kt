package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.shell.MainWindowBanners
import kotlinx.coroutines.flow.FlowCollector

/**
 * Null clears the removal-failure banner; each new message replaces the previous one.
 */
internal class BridgeRemovalFailureCollector(private val banners: MainWindowBanners) : FlowCollector<String?> {
    override suspend fun emit(value: String?) { banners.removalFailure = value }
}
