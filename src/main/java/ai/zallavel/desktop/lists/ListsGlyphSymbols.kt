package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedMediaType
import ai.zallavel.desktop.theme.ListsGlyphs
import ai.zallavel.desktop.theme.placeholderGlyph
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.concurrent.ConcurrentHashMap

/** Symbols built so far, one per filter kind or media type. */
private val symbols = ConcurrentHashMap<Any, ImageVector>()

/** The glyph standing for a filter [kind] on its pill, chips and editor row (a placeholder per kind). */
fun ListsGlyphs.symbol(kind: CuratedFilterKind): ImageVector =
    symbols.getOrPut(kind) { placeholderGlyph("lists.filter.$kind") }

/** The glyph standing for a list [media] type on its settings card (a placeholder per type). */
fun ListsGlyphs.symbol(media: CuratedMediaType): ImageVector =
    symbols.getOrPut(media) { placeholderGlyph("lists.media.$media") }
