@file:JvmName("JellyfinTokensKt")

package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacThemeKind
import androidx.compose.ui.graphics.Color

/**
 * Warning text colour for the Jellyfin cards: the muted override on the
 * purple palette; every other palette keeps its `iconWarning`.
 */
val MacPalette.jellyfinWarningText: Color
    get() = if (kind == MacThemeKind.Purple) JellyfinTokens.warningOnPurple else iconWarning
