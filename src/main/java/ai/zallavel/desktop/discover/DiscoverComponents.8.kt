package ai.zallavel.desktop.discover

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows a loaded poster, a loading spinner, or a placeholder icon with a
// caption when no poster exists.
// The decoded poster paints against a dark scrim so the art reads like it has
// its own backdrop.
@Composable
internal fun PosterImage(
    posterURL: String?,
    noPosterIcon: String?,
) {
    val colors = Mac.colors
    // Keyed on posterURL so a new URL starts with no bitmap and no failure instead of showing the
    // previous poster.
    var bitmap by remember(posterURL) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(posterURL) { mutableStateOf(false) }

    // Keyed on posterURL, so a URL change cancels the pending load and its result can't land on
    // the new poster.
    LaunchedEffect(posterURL) {
        // A null URL never loads, so the else branch shows the placeholder straight away.
        val url = posterURL ?: return@LaunchedEffect
        // Loading the poster happens off the UI thread.
        val loaded = withContext(Dispatchers.IO) { loadPosterBitmap(url) }
        bitmap = loaded
        // A null result moves the view from spinner to placeholder; failed stays false while a
        // load is pending.
        failed = loaded == null
    }

    Box(
        modifier = Modifier.fillMaxSize().background(DiscoverColors.scrim(0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local val because a delegated state property can't be smart-cast to
        // non-null.
        val image = bitmap
        when {
            image != null ->
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            // URL present but not yet resolved: a spinner over the scrim.
            posterURL != null && !failed -> {
                Box(Modifier.fillMaxSize().background(colors.subtleOverlay))
                DiscoverSpinner()
            }
            // No poster at all, or the image failed to load: the placeholder
            // glyph stands in.
            else -> {
                Box(Modifier.fillMaxSize().background(colors.subtleOverlay))
                Column(
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MacGlyph(
                        DiscoverGlyphs.symbol(noPosterIcon.orEmpty()),
                        DiscoverTokens.IconSize.hero,
                        colors.tertiaryText,
                    )
                    Text("No poster available", color = colors.secondaryText, style = MacType.caption)
                }
            }
        }
    }
}
