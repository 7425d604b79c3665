package ai.zallavel.desktop.hub

import kotlinx.coroutines.flow.StateFlow

/**
 * Connection and scan status flows the hub reads for the pipeline UI.
 */
interface HubPipelineSeam {
    val isConnected: StateFlow<Boolean>

    /** Whether an initial status has been received yet. */
    val hasReceivedInitialStatus: StateFlow<Boolean>

    /**
     * The online and reachable flows are separate, so an app can report one state without the
     * other.
     */
    val radarrOnline: StateFlow<Boolean>
    val sonarrOnline: StateFlow<Boolean>

    /** Whether each app is reachable on the network. */
    val radarrReachable: StateFlow<Boolean>
    val sonarrReachable: StateFlow<Boolean>

    val isScanning: StateFlow<Boolean>
}
