package ai.zallavel.desktop.discover

import ai.zallavel.desktop.pipeline.PipelineUi
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Loads the poster bytes from the TMDB image cache and decodes them to a Compose bitmap. `null` when the cache has
 * no image or the bytes fail to decode.
 */
internal suspend fun loadPosterBitmap(posterURL: String): ImageBitmap? {
    val bytes = PipelineUi.tmdbImageCache.image(posterURL) ?: return null
    // runCatching turns a Skia decode exception into null, so bad cached bytes mean no poster
    // rather than a crash.
    return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
}
