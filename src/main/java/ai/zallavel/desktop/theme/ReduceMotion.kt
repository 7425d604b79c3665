package ai.zallavel.desktop.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf

/**
 * Reduced-motion flag for the composition; `false` unless provided.
 */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Duration for a motion token, resolved through [MacTokens.Motion.duration] with the current
 * reduced-motion flag.
 */
@Composable
@ReadOnlyComposable
fun motionMillis(base: Int): Int = MacTokens.Motion.duration(base, LocalReduceMotion.current)
