package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinConnection
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

/** Collector emission handler for JellyfinSignInCard. */
internal class JellyfinSignInCardConnectionCollector(
    private val produceState: ProduceStateScope<JellyfinConnection?>,
    private val media: MediaServices,
) : FlowCollector<Unit> {
    /**
     * The emitted Unit is ignored; each emission only signals a re-read of the current connection.
     */
    override suspend fun emit(value: Unit) {
        produceState.value = media.jellyfinConnections.current
    }
}
