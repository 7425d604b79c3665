package ai.zallavel.desktop.settings

import androidx.compose.ui.geometry.Offset

/** Mutable holder for an origin offset, starting at zero. */
internal class OriginHolder { var offset: Offset = Offset.Zero }
