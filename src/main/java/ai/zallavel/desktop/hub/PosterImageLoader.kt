package ai.zallavel.desktop.hub

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import org.jetbrains.skia.Image

private class PosterImageLoader(
    private val posterURL: String,
) {
    suspend fun load(): ImageBitmap? {
        val bytes = HubPosterImages.cache.image(posterURL) ?: return null
        // A cache miss or bytes that can't be decoded give null rather than throwing.
        return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
    }
}
