package ai.zallavel.desktop.theme

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind

/**
 * Read outside any MacTheme, this yields the purple palette. Because it is static, providing a
 * different palette recomposes the whole subtree below, not only the readers.
 */
val LocalMacPalette: ProvidableCompositionLocal<MacPalette> =
    staticCompositionLocalOf { MacPalettes.purple }

/**
 * Supplies a [MaterialTheme] whose ColorScheme roles follow the resolved
 * [MacPalette], with the Mac scales remapped onto built-in M3 roles, PLUS
 * the resolved palette itself via [LocalMacPalette] for Mac-only roles.
 * A light palette builds on the light M3 scheme, any other on the dark one.
 */
@Composable
fun MacTheme(
    kind: MacThemeKind? = MacThemeKind.Purple,
    content: @Composable () -> Unit,
) {
    val palette = MacPalettes.of(kind ?: MacThemeKind.Purple)
    // The palette's isLight picks the base scheme. Any M3 role not listed below keeps that base
    // scheme's default colour.
    val colorScheme = if (palette.isLight) {
        lightColorScheme(
            primary = palette.primaryFill,
            onPrimary = palette.onFill,

            background = palette.brandBlue,
            onBackground = palette.primaryText,

            surface = palette.cardBackground,
            onSurface = palette.primaryText,
        )
    } else {
        // Dark surfaces take the elevated card background, while light ones take the plain card
        // background.
        darkColorScheme(
            primary = palette.primaryFill,
            onPrimary = palette.onFill,

            background = palette.brandBlue,
            onBackground = palette.primaryText,

            surface = palette.cardBackgroundElevated,
            onSurface = palette.primaryText,
        )
    }
    // The Mac body style lands as LocalTextStyle so plain text
    // inherits it instead of Material defaults.
    MaterialTheme(colorScheme = colorScheme) {
        // Provided inside MaterialTheme so these values replace the content colour, text style and
        // selection colours that MaterialTheme itself supplies to its content.
        CompositionLocalProvider(
            LocalMacPalette provides palette,
            LocalContentColor provides palette.primaryText,
            LocalTextStyle provides MacType.body,
            // Selection colours taken from the palette accent.
            LocalTextSelectionColors provides TextSelectionColors(
                palette.accent, palette.accent.copy(alpha = 0.4f),
            ),
        ) { content() }
    }
}

/** Full-bleed backdrop painter for roots (brand background recipe). */
fun Modifier.macBackground(palette: MacPalette): Modifier =
    this.drawBehind { drawRect(palette.backgroundBrush(size.width, size.height)) }
