package ai.zallavel.desktop.integrations

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Copy for one card — service name, labels, the learn-more URL, the glyph,
 * and the accent color.
 */
internal class ArrCardCopy(
    val service: String,
    val notConnected: String,
    val connected: String,
    val learnMoreURL: String,
    val glyph: ImageVector,
    val brand: Color,
)
