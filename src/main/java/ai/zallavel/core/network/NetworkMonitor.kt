package ai.zallavel.core.network

import java.net.NetworkInterface
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches whether this machine has a network route, checking every
 * [intervalMillis] once [start]ed. [isConnected] is false until the first
 * check, which sets [hasReceivedInitialStatus].
 */
class NetworkMonitor(
    private val intervalMillis: Long = 5_000L,
    private val probe: () -> Boolean = ::hasRoute,
) {

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    @Volatile
    var hasReceivedInitialStatus = false
        private set

    private var timer: Timer? = null

    /** Idempotent; checks run on a daemon timer thread. */
    @Synchronized
    fun start() {
        if (timer != null) return
        timer = fixedRateTimer("network-monitor", daemon = true, period = intervalMillis) {
            _isConnected.value = runCatching(probe).getOrDefault(false)
            hasReceivedInitialStatus = true
        }
    }

    private companion object {
        /** An interface that is up, not loopback, with an address beyond link-local. */
        fun hasRoute(): Boolean = NetworkInterface.getNetworkInterfaces().asSequence().any { nif ->
            nif.isUp && !nif.isLoopback &&
                nif.inetAddresses.asSequence().any { !it.isLinkLocalAddress && !it.isLoopbackAddress }
        }
    }
}
