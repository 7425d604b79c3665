package ai.zallavel.desktop.hub

import ai.zallavel.core.tmdb.TMDBImageCache
import ai.zallavel.desktop.pipeline.PipelineUi

/**
 * The poster image cache the hub draws from, shared with the pipeline's
 * `PipelineUi.tmdbImageCache`.
 */
internal object HubPosterImages {
    /**
     * A getter, so each read returns PipelineUi's current cache rather than one captured at init.
     */
    val cache: TMDBImageCache get() = PipelineUi.tmdbImageCache
}
