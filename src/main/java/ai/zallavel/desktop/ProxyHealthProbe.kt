package ai.zallavel.desktop

import ai.zallavel.core.net.ProxyClient

/**
 * Passes the proxy health result through unchanged.
 */
internal class ProxyHealthProbe {
    suspend operator fun invoke(): ProxyClient.HealthCheck = DesktopGraph.server.proxy.health()
}
