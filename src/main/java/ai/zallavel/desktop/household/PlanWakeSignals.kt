package ai.zallavel.desktop.household

import java.net.NetworkInterface
import java.util.Collections

/**
 * The two things worth waking a backed-off beat for: the machine just came back from sleep, or the network
 * is now a different one.
 *
 * Sleep shows up as a wall-clock gap between two checks that is larger than [RESUME_GAP_MS]; a network
 * change shows up as a different, non-empty set of connected interfaces and addresses.
 */
internal class PlanWakeSignals(
    private val clock: PlanClock = PlanClock.System,
    private val network: () -> String = ::connectedInterfaces,
) {
    /**
     * Both baselines are taken at construction, so the first check compares against that moment.
     */
    private var lastWall = clock.wallMs()
    private var lastNetwork = network()

    /** True when the machine slept and woke, or the network changed, since the last call. */
    fun check(): Boolean {
        val wall = clock.wallMs()
        // Checks must come more often than RESUME_GAP_MS, or every check would read as a resume.
        val resumed = wall - lastWall > RESUME_GAP_MS
        lastWall = wall

        val now = network()
        // Losing the network is not a signal, but the empty value is stored. Coming back even to
        // the same network then counts as a change.
        val reconnected = now != lastNetwork && now.isNotEmpty()
        lastNetwork = now

        return resumed || reconnected
    }

    companion object {
        /** A wall-clock gap between checks longer than this counts as a resume from sleep. */
        const val RESUME_GAP_MS = 60 * 1000L

        /**
         * The addresses this machine is currently up on, as a string a plain equality check can compare.
         * Empty when the interfaces cannot be read.
         */
        fun connectedInterfaces(): String =
            try {
                // Sorting keeps the enumeration order from producing a false change.
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback && it.inetAddresses.hasMoreElements() }
                    .map { "${it.name}=${Collections.list(it.inetAddresses).joinToString(",") { addr -> addr.hostAddress }}" }
                    .sorted()
                    .joinToString(";")
            } catch (error: Throwable) {
                ""
            }
    }
}
