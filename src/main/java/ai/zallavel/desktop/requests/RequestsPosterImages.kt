package ai.zallavel.desktop.requests

import ai.zallavel.core.tmdb.TMDBImageCache
import ai.zallavel.desktop.pipeline.PipelineUi

/** The pane's poster-image service — a thin alias to the app's shared [TMDBImageCache]. */
object RequestsPosterImages {
    /**
     * A getter, so each read returns whatever PipelineUi.tmdbImageCache holds at that moment.
     */
    val cache: TMDBImageCache get() = PipelineUi.tmdbImageCache
}
