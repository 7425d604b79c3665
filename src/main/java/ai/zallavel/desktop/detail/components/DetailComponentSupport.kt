package ai.zallavel.desktop.detail.components

import ai.zallavel.desktop.theme.MacFonts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

@Composable
fun rememberSymbolPulse(isActive: Boolean): Float {
    // While inactive, the alpha stays at 1f and no transition is created.
    if (!isActive) return 1f
    val transition = rememberInfiniteTransition(label = "symbolPulse")
    // Fades from 1 to 0.6 over 600 ms and back again, so one full pulse takes 1.2 s.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "symbolPulseAlpha",
    )
    return alpha
}

@Composable
fun rememberCachedImage(url: String?): ImageBitmap? {
    // Keyed on url, so a new url starts at null instead of keeping the previous image.
    val imageBitmap = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        if (url == null) return@LaunchedEffect
        // Loading and decoding run off the main thread, and bytes that fail to decode give null
        // instead of throwing.
        imageBitmap.value = withContext(Dispatchers.IO) {
            DetailComponentImages.cache.image(url)?.let { bytes ->
                runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
            }
        }
    }
    return imageBitmap.value
}

fun systemFont(size: TextUnit, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(fontSize = size, fontWeight = weight, fontFamily = MacFonts.inter)
