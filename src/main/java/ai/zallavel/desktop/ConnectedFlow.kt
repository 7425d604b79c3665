package ai.zallavel.desktop

import ai.zallavel.core.media.plex.PlexConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** `.map { it is Connected }`. */
public class ConnectedFlow(
    private val source: Flow<PlexConnectionState>,
) : Flow<Boolean> {
    /**
     * Emits one Boolean per source state without dropping repeats; callers add
     * distinctUntilChanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>): Unit =
        source.collect(ConnectedMapCollector(collector))
}
