/*
 * Gives the lists pages one object to read their glyphs from. The first five are getters that read
 * another glyph object on every access, so they always return whatever that object holds. The rest
 * are built once by placeholderGlyph on first read, each under its own name but drawn as the same
 * filled disc.
 */
package ai.zallavel.desktop.theme

import ai.zallavel.desktop.detail.DetailGlyphs
import ai.zallavel.desktop.discover.DiscoverGlyphs
import ai.zallavel.desktop.requests.RequestsGlyphs
import ai.zallavel.desktop.settings.AutomationGlyphs
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Glyphs of the curated-lists pages. Names another glyph object draws are re-exported; the rest
 * are placeholders. The per-filter and per-media symbols are `lists.symbol` extensions.
 */
object ListsGlyphs {
    val pencil: ImageVector get() = DiscoverGlyphs.pencil
    val plusCircleFill: ImageVector get() = RequestsGlyphs.plusCircleFill
    val minusCircleFill: ImageVector get() = DetailGlyphs.minusCircleFill
    val lock: ImageVector get() = AutomationGlyphs.lock
    val arrowClockwise: ImageVector get() = DetailGlyphs.arrowClockwise

    val plusCircle: ImageVector by lazy { placeholderGlyph("plus.circle") }
    val plusSquareOnSquare: ImageVector by lazy { placeholderGlyph("plus.square.on.square") }
    val pin: ImageVector by lazy { placeholderGlyph("pin") }
    val pinFill: ImageVector by lazy { placeholderGlyph("pin.fill") }
    val pinSlash: ImageVector by lazy { placeholderGlyph("pin.slash") }
    val ellipsis: ImageVector by lazy { placeholderGlyph("ellipsis") }
    val remove: ImageVector by lazy { placeholderGlyph("remove") }
}
