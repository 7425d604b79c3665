package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.tmdbImageBase
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Draws the circular actor avatar: a photo loaded from the image service when a path is
// known, and a placeholder glyph otherwise.
@Composable
internal fun ActorAvatar(profilePath: String?) {
    val colors = Mac.colors
    val url = profilePath?.let { "$tmdbImageBase/w92$it" }
    // Keyed on url, so a new path resets to the glyph rather than showing the previous actor's
    // photo while the new one loads.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        // No path means no request, so the glyph stays.
        if (url == null) return@LaunchedEffect
        // A failed load leaves the placeholder glyph in place.
        val loaded = try {
            // The load runs on the IO dispatcher to keep blocking work off the UI thread.
            withContext(Dispatchers.IO) { ActorAvatarImageLoader(url).load() }
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets a url change or leaving the screen stop the load
            // instead of counting it as a failed load.
            throw e
        } catch (e: Exception) {
            null
        }
        bitmap = loaded
    }
    Box(
        modifier =
            Modifier
                .size(DiscoverTokens.Dimension.d40)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // A local copy is needed because a delegated state property cannot be smart-cast.
        val resolved = bitmap
        if (resolved != null) {
            Image(
                bitmap = resolved,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            MacGlyph(DiscoverGlyphs.personFill, MacTokens.IconSize.base, colors.secondaryText)
        }
    }
}
