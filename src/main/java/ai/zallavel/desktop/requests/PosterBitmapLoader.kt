package ai.zallavel.desktop.requests

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Null when the cache has no bytes or Skia cannot decode them.
 */
internal suspend fun loadPosterBitmap(url: String): ImageBitmap? {
    val bytes = RequestsPosterImages.cache.image(url) ?: return null
    return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
}
