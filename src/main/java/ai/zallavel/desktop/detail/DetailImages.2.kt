package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.tmdbImageBase
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import java.util.concurrent.CancellationException

/**
 * The path is appended right after the size, so it needs its own leading slash: "w500" and
 * "/a.jpg" give ".../t/p/w500/a.jpg".
 */
internal fun tmdbImageURL(path: String, size: String): String =
    "$tmdbImageBase/$size$path"

/** Decode `url` (cached) into an ImageBitmap off the main thread; null on failure/while loading. */
@Composable
internal fun rememberRemoteImage(url: String?): ImageBitmap? {
    // Keyed on url, so a new url starts from null and never shows the previous picture.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        val target = url ?: return@LaunchedEffect
        image = withContext(Dispatchers.IO) {
            try {
                DetailImages.cache.image(target)?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
            } catch (e: CancellationException) {
                // Rethrown so a url change or leaving composition cancels the load instead of
                // storing null.
                throw e
            } catch (e: Exception) {
                // Any fetch or decode failure leaves the placeholder showing.
                null
            }
        }
    }
    return image
}

internal fun decodeImage(bytes: ByteArray): ImageBitmap? =
    try {
        SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
    } catch (e: Exception) {
        null
    }

/** Remote image drawn in a box; shows `placeholder` while the image is missing. */
@Composable
internal fun RemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit = {},
) {
    val image = rememberRemoteImage(url)
    Box(modifier, contentAlignment = Alignment.Center) {
        if (image != null) {
            // Fill the box sized by the caller's modifier.
            Image(image, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = contentScale)
        } else {
            placeholder()
        }
    }
}
