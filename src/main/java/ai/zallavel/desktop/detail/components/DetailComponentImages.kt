package ai.zallavel.desktop.detail.components

import ai.zallavel.core.tmdb.TMDBImageCache
import ai.zallavel.desktop.pipeline.PipelineUi

internal object DetailComponentImages {
    /**
     * A getter, not a stored value: each access reads PipelineUi.tmdbImageCache anew.
     */
    val cache: TMDBImageCache get() = PipelineUi.tmdbImageCache
}
