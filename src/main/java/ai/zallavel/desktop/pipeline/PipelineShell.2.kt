@file:JvmName("PipelineShellKt")

package ai.zallavel.desktop.pipeline

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun followArrConnections(
    changes: Flow<Triple<Any?, Any?, Any?>>,
    start: () -> Unit,
    stop: () -> Unit,
) {
    var polling = false
    // Any one of the three being non-null counts as connected; distinctUntilChanged makes start
    // and stop run only on transitions.
    changes.map { (prowlarr, radarr, sonarr) ->
        prowlarr != null || radarr != null || sonarr != null
    }.distinctUntilChanged().collect { connected ->
        when {
            connected -> {
                start()
                polling = true
            }
            // stop runs only after a start, so an initial disconnected value only logs.
            polling -> {
                stop()
                polling = false
            }
            else -> AppLogger.info("[Pipeline] No Radarr, Sonarr or Prowlarr connection; status polling not started")
        }
    }
}
