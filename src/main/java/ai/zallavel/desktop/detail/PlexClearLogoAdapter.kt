package ai.zallavel.desktop.detail

import ai.zallavel.core.viewmodels.PlexClearLogoSource
import ai.zallavel.core.viewmodels.PlexServerRef
import ai.zallavel.desktop.pipeline.PipelineUi

/**
 * Plex clear-logo source: rating keys from the Plex token sync, with a resolved
 * server from the Plex deep link.
 */
internal object PlexClearLogoAdapter : PlexClearLogoSource {
    override fun ratingKey(tmdbId: Int): String? =
        PipelineUi.plexTokenSync.ratingKey(tmdbId)

    /**
     * Null when no server is resolved; only the server base and token are carried over.
     */
    override suspend fun ensureServerResolved(): PlexServerRef? =
        PipelineUi.plexDeepLink.ensureServerResolved()?.let { PlexServerRef(it.serverBase, it.token) }
}
