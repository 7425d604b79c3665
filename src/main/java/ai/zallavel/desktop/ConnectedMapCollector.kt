package ai.zallavel.desktop

import ai.zallavel.core.media.plex.PlexConnectionState
import kotlinx.coroutines.flow.FlowCollector

public class ConnectedMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<PlexConnectionState> {
    override suspend fun emit(value: PlexConnectionState) {
        // Any state other than Connected maps to false, and every state is relayed, repeats
        // included.
        val relay = value is PlexConnectionState.Connected
        downstream.emit(relay)
    }
}
