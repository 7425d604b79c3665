package ai.zallavel.desktop.discover

import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Monochrome line glyphs for Discover, drawn on a 24-unit viewport with a 1.7
 * round stroke. [symbol] resolves SF Symbol names to these glyphs or to the
 * `MacGlyphs` / `HubGlyphs` symbols.
 */
object DiscoverGlyphs {
    /**
     * In viewport units, so at the default 24dp size the stroke is 1.7dp, and it scales with the
     * rendered size.
     */
    private const val R = 1.7f  // stroke weight
    /**
     * Used for both the dp size and the viewport, so one path unit is 1dp at the default size.
     */
    private const val DEFAULT_SIZE = 24
    /**
     * The ring is drawn as two half-arcs because an SVG arc whose start and end points are the
     * same renders nothing. Centre (12,12), radius 9, leaving a 3-unit margin inside the 24-unit
     * viewport.
     */
    private const val CIRCLE = "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0"

    /** person.fill — solid disc + shoulders. */
    val personFill: ImageVector by lazy {
        // No stroked paths here, so the stroke width has no effect; only the even-odd fills draw.
        glyph("person.fill", R, emptyArray<String>(), filled = listOf(
            "M12 2a5 5 0 1 0 0 10a5 5 0 1 0 0-10z",
            "M4 22a8 8 0 0 1 16 0z"))
    }

    /** line.3.horizontal.decrease.circle */
    val line3HorizontalDecreaseCircle: ImageVector by lazy {
        glyph("line.3.horizontal.decrease.circle", R, arrayOf(
            CIRCLE, "M7 9h10", "M9 12h6", "M11 15h2"))
    }

    /** list.bullet */
    val listBullet: ImageVector by lazy {
        // The "h.01" segments are near-zero lines; with round caps each renders as a dot about R
        // in diameter. face.smiling and theatermasks use the same trick for eyes.
        glyph("list.bullet", R, arrayOf(
            "M8 6h13", "M8 12h13", "M8 18h13",
            "M3 6h.01", "M3 12h.01", "M3 18h.01"))
    }

    /** circle — a plain stroked circle. */
    val circle: ImageVector by lazy { glyph("circle", R, arrayOf(CIRCLE)) }

    /** arrow.clockwise */
    val arrowClockwise: ImageVector by lazy {
        glyph("arrow.clockwise", R, arrayOf(
            "M21 12a9 9 0 1 1-9-9c2.52 0 4.93 1 6.74 2.74L21 8", "M21 3v5h-5"))
    }

    /** heart */
    val heart: ImageVector by lazy {
        glyph("heart", R, arrayOf(
            "M19 14c1.49-1.46 3-3.21 3-5.5A5.5 5.5 0 0 0 16.5 3c-1.76 0-3 .5-4.5 2c-1.5-1.5-2.74-2-4.5-2A5.5 5.5 0 0 0 2 8.5c0 2.3 1.5 4.05 3 5.5l7 7Z"))
    }

    /** music.note */
    val musicNote: ImageVector by lazy {
        glyph("music.note", R, arrayOf(
            "M9 18V5l12-2v13",
            "M9 18a3 3 0 1 1-6 0a3 3 0 1 1 6 0",
            "M21 16a3 3 0 1 1-6 0a3 3 0 1 1 6 0"))
    }

    /** shield */
    val shield: ImageVector by lazy {
        glyph("shield", R, arrayOf(
            "M20 13c0 5-3.5 7.5-7.66 8.95a1 1 0 0 1-.67-.01C7.5 20.5 4 18 4 13V6a1 1 0 0 1 1-1c2 0 4.5-1.2 6.24-2.72a1.17 1.17 0 0 1 1.52 0C14.51 3.81 17 5 19 5a1 1 0 0 1 1 1z"))
    }

    /** book */
    val book: ImageVector by lazy {
        glyph("book", R, arrayOf(
            "M4 19.5v-15A2.5 2.5 0 0 1 6.5 2H20v20H6.5a2.5 2.5 0 0 1 0-5H20"))
    }

    /** face.smiling */
    val faceSmiling: ImageVector by lazy {
        glyph("face.smiling", R, arrayOf(
            CIRCLE, "M8 14s1.5 2 4 2s4-2 4-2", "M9 9h.01", "M15 9h.01"))
    }

    /** theatermasks */
    val theatermasks: ImageVector by lazy {
        glyph("theatermasks", R, arrayOf(
            "M2 4h10v6a5 5 0 0 1-10 0z", "M5 8h.01", "M9 8h.01",
            "M5 11s1 1 2 1s2-1 2-1",
            "M12 10h10v6a5 5 0 0 1-10 0", "M15 14h.01", "M19 14h.01",
            "M15 18s1-1 2-1s2 1 2 1"))
    }

    /** sun */
    val sun: ImageVector by lazy {
        glyph("sun", R, arrayOf(
            "M12 8a4 4 0 1 0 0 8a4 4 0 1 0 0-8z",
            "M12 2v2", "M12 20v2", "m4.93 4.93 1.41 1.41",
            "m17.66 17.66 1.41 1.41", "M2 12h2", "M20 12h2",
            "m6.34 17.66-1.41 1.41", "m19.07 4.93-1.41 1.41"))
    }

    /** figure.2.and.child.holdinghands */
    val household: ImageVector by lazy {
        // Registered under the SF Symbol name, but the property is called household.
        glyph("figure.2.and.child.holdinghands", R, arrayOf(
            "M16 21v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2",
            "M9 3a4 4 0 1 0 0 8a4 4 0 1 0 0-8z",
            "M22 21v-2a4 4 0 0 0-3-3.87",
            "M16 3.13a4 4 0 0 1 0 7.75"))
    }

    /** pencil */
    val pencil: ImageVector by lazy {
        glyph("pencil", R, arrayOf(
            "M21.17 6.81a1 1 0 0 0-3.99-3.99L3.84 16.17a2 2 0 0 0-.5.83l-1.32 4.35a.5.5 0 0 0 .62.62l4.35-1.32a2 2 0 0 0 .83-.5z"))
    }

    /** circle.circle — a circle with a smaller circle inside. */
    val circleCircle: ImageVector by lazy {
        glyph("circle.circle", R, arrayOf(
            CIRCLE,
            "M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z"))
    }

    /**
     * Every path is painted in MacColors.black. Paths are parsed on every call, so callers wrap it
     * in `by lazy` to build each glyph once, on first access.
     */
    private fun glyph(
        name: String,
        stroke: Float,
        paths: Array<String>,
        filled: List<String> = emptyList(),
    ): ImageVector {
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = DEFAULT_SIZE.dp,
            defaultHeight = DEFAULT_SIZE.dp,
            viewportWidth = DEFAULT_SIZE.toFloat(),
            viewportHeight = DEFAULT_SIZE.toFloat(),
        )
        // Filled paths are added before stroked ones, so any outline always draws on top of a
        // solid shape. EvenOdd makes overlapping subpaths within one fill cut holes rather than
        // merge.
        for (d in filled) {
            builder.addPath(
                pathData = addPathNodes(d),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(MacColors.black),
            )
        }
        // Each string becomes its own path, so separate strokes never join at their ends.
        for (d in paths) {
            builder.addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(MacColors.black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return builder.build()
    }

    /** SF-symbol name → glyph, from these glyphs or the `MacGlyphs` and
     *  `HubGlyphs` symbols. Unknown names fall back to filmstack. */
    fun symbol(name: String): ImageVector = when (name) {
        "shield" -> shield
        "pencil.and.outline" -> pencil
        "book" -> book
        "heart" -> heart
        "face.smiling" -> faceSmiling
        "heart.circle" -> heart
        "theatermasks" -> theatermasks
        "list.bullet" -> listBullet
        "shield.fill" -> shield
        "sun.max.fill" -> sun
        "wand.and.stars" -> MacGlyphs.wandAndStars
        "eyes.inverse" -> MacGlyphs.eye
        "person.fill" -> personFill
        "heart.fill" -> heart
        "figure.2.and.child.holdinghands" -> household
        "theatermasks.fill" -> theatermasks
        "bolt.fill" -> MacGlyphs.bolt
        "list.bullet.rectangle" -> MacGlyphs.listBulletRectangle
        "questionmark.circle" -> MacGlyphs.questionmarkCircle
        "sun.dust.fill" -> sun
        "circle.circle.fill" -> circleCircle
        "face.smiling.fill" -> faceSmiling
        "tv.fill" -> HubGlyphs.tv
        "tv" -> HubGlyphs.tv
        "map.fill" -> MacGlyphs.map
        "map" -> MacGlyphs.map
        "questionmark.circle.fill" -> MacGlyphs.questionmarkCircle
        "flag" -> MacGlyphs.flag
        "bolt" -> MacGlyphs.bolt
        "flag.fill" -> MacGlyphs.flag
        "exclamationmark.triangle.fill" -> MacGlyphs.exclamationTriangleFill
        "doc.text" -> MacGlyphs.docText
        "doc.text.fill" -> MacGlyphs.docText
        "play.tv.fill" -> HubGlyphs.tv
        "film.fill" -> HubGlyphs.film
        "book.fill" -> book
        "eye" -> MacGlyphs.eye
        "film" -> HubGlyphs.film
        "music.note" -> musicNote
        "square.grid.2x2" -> HubGlyphs.squareGrid2x2
        else -> MacGlyphs.filmStack
    }
}
