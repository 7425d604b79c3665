package ai.zallavel.core.startup

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.network.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The launch steps every app start shares once the network has had its
 * chance to come up.
 */
object SharedAppStartup {

    /** How long a launch waits for a network before going ahead offline. */
    private const val NETWORK_WAIT_MILLIS = 10_000L

    /** Suspends until [network] reports connected, or [NETWORK_WAIT_MILLIS] have passed. */
    suspend fun waitForNetwork(network: NetworkMonitor) {
        withTimeoutOrNull(NETWORK_WAIT_MILLIS) { network.isConnected.first { it } }
            ?: AppLogger.info("Startup: no network after ${NETWORK_WAIT_MILLIS / 1000} s, going ahead offline")
    }

    /**
     * Drops pooled server connections whenever the network comes back (they
     * belong to the old route), then runs [bootstrap].
     */
    suspend fun performCommonStartup(
        http: OrgoHttp,
        network: NetworkMonitor,
        scope: CoroutineScope,
        bootstrap: suspend () -> Unit,
    ) {
        scope.launch {
            network.isConnected.drop(1).collect { connected ->
                AppLogger.info("Network ${if (connected) "connected" else "lost"}")
                if (connected) http.httpClient.connectionPool.evictAll()
            }
        }
        bootstrap()
    }
}
