package ai.zallavel.desktop.detail

import ai.zallavel.core.media.plex.PlexEpisodeIndexCache
import ai.zallavel.core.viewmodels.PlexEpisodeIndexStore

/** [PlexEpisodeIndexCache] satisfies the shared season VM's cache seam. */
internal class PlexEpisodeIndexCacheStore(
    private val cache: PlexEpisodeIndexCache,
) : PlexEpisodeIndexStore {
    /**
     * Every member forwards unchanged to the wrapped cache, so its keying rules apply as they are.
     */
    override fun ratingKeys(tmdbId: Int) = cache.ratingKeys(tmdbId)
    override fun store(ratingKeys: Map<String, String>, tmdbId: Int) =
        cache.store(ratingKeys, tmdbId)

    override fun remove(tmdbId: Int) = cache.remove(tmdbId)
}
