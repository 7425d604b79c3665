package ai.zallavel.desktop.detail

import androidx.compose.ui.unit.Dp

/**
 * Private to this file, so no other file can construct it.
 */
internal data class CastCards(val width: Dp, val textHeight: Dp)
