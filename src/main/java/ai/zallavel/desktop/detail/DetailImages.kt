package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.TMDBImageCache
import ai.zallavel.desktop.pipeline.PipelineUi

/**
 * TMDB image-cache access on the detail surface, backed by [PipelineUi.tmdbImageCache].
 */
object DetailImages {
    /** The pipeline's TMDB image cache. */
    val cache: TMDBImageCache get() = PipelineUi.tmdbImageCache
}
