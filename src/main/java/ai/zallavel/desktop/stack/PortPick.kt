package ai.zallavel.desktop.stack

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Picks which port an *installed* media-stack app listens on: the first
 * port in a band starting at the preferred one that nothing answers on
 * over loopback and that can be bound here.
 */
object PortPick {

    /** How far from the preferred port the band reaches. */
    const val SPAN: Int = 50

    // Connect timeout for each loopback probe.
    private const val PROBE_MILLIS = 300

    /**
     * The first free port in `[preferred, preferred + SPAN)`, or null when
     * the whole band is taken.
     *
     * [isFree] decides whether a port is free; tests can supply their own.
     */
    fun firstFree(preferred: Int, isFree: (Int) -> Boolean = ::isFreeHere): Int? =
        (preferred until preferred + SPAN).firstOrNull(isFree)

    /**
     * Whether [port] is free: nothing answers a loopback connect on it,
     * and it can be bound here.
     */
    fun isFreeHere(port: Int): Boolean {
        // A successful connect means something already listens on the port. A refusal or a timeout
        // after 300 ms means nothing answered.
        val answers = runCatching {
            // This probes loopback only. The bind below uses the wildcard address and also catches
            // listeners on other interfaces.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), PROBE_MILLIS) }
        }.isSuccess
        if (answers) return false
        // Nothing answered; the port only counts as free if it can also be bound.
        return runCatching { ServerSocket().use { it.bind(InetSocketAddress(port)) } }.isSuccess
    }
}
