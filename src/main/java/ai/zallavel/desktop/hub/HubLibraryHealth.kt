package ai.zallavel.desktop.hub

import ai.zallavel.core.arr.LibraryHealthModel
import ai.zallavel.desktop.integrations.ArrUiDeps

/** "Check now" probe over the *arr connections and services. */
internal class HubLibraryHealth(
    private val arr: ArrUiDeps,
) {
    /**
     * Connections go first, then services, each with Sonarr before Radarr, matching the positional
     * parameters.
     */
    suspend operator fun invoke(): List<LibraryHealthModel.Instance> =
        LibraryHealthModel.instances(
            arr.connections.realSonarr,
            arr.connections.realRadarr,
            arr.sonarr,
            arr.radarr,
        )
}
