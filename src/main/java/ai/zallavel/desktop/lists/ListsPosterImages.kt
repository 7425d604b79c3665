package ai.zallavel.desktop.lists

import ai.zallavel.core.tmdb.TMDBImageCache
import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.pipeline.PipelineUi
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/** Desktop poster loader: bytes come from [PipelineUi.tmdbImageCache]. */
private object ListsPosterImages {
    val BASE get() = "$tmdbImageBase/"
    /**
     * This is a getter, so each access reads the current PipelineUi cache.
     */
    val cache: TMDBImageCache get() = PipelineUi.tmdbImageCache
}

/**
 * Load a TMDB poster through the shared image cache and decode it via Skia,
 * or null when it is unavailable or fails to load.
 */
internal suspend fun loadPosterImage(url: String): ImageBitmap? = runCatching {
    // A cache miss skips decoding, and runCatching also turns a failed fetch or Skia decode into
    // null.
    ListsPosterImages.cache.image(url)?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
}.getOrNull()
