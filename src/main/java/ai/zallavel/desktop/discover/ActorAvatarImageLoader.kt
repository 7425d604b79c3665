package ai.zallavel.desktop.discover

import ai.zallavel.desktop.pipeline.PipelineUi
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * `ActorAvatar`'s image-loading body. Fetches the profile image bytes for [url] from the
 * TMDB image cache and decodes them to a Compose bitmap, or yields null when the cache
 * returns no bytes.
 */
class ActorAvatarImageLoader(private val url: String) {
	/**
	 * Only a null from the cache yields null; nothing is caught here, so decoding errors reach the
	 * caller.
	 */
	suspend fun load(): ImageBitmap? = PipelineUi.tmdbImageCache.image(url)?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
}
