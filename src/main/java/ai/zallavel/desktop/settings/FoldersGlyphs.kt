package ai.zallavel.desktop.settings

import ai.zallavel.desktop.detail.DetailGlyphs
import ai.zallavel.desktop.discover.DiscoverGlyphs
import ai.zallavel.desktop.requests.RequestsGlyphs
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.placeholderGlyph
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Glyphs of the Folders and File Naming panes, plus the SF-name lookups for category-rule icons
 * ([category]) and movie sort features ([sortFeature]). Names another glyph object draws are
 * re-exported; the rest are placeholders.
 */
object FoldersGlyphs {
    val pencil: ImageVector get() = DiscoverGlyphs.pencil
    val trash: ImageVector get() = HubGlyphs.trash
    val plusCircleFill: ImageVector get() = RequestsGlyphs.plusCircleFill
    val folderFill: ImageVector get() = AutomationGlyphs.folderFill
    val SquareGrid2x2: ImageVector get() = HubGlyphs.squareGrid2x2
    val theatermasks: ImageVector get() = DiscoverGlyphs.theatermasks
    val starFill: ImageVector get() = DetailGlyphs.starFill

    val line3Horizontal: ImageVector by lazy { placeholderGlyph("line.3.horizontal") }
    val doc: ImageVector by lazy { placeholderGlyph("doc") }
    /** The "Aa" text glyph. */
    val textformat: ImageVector by lazy { placeholderGlyph("textformat") }
    val tag: ImageVector by lazy { placeholderGlyph("tag") }
    val tagSlash: ImageVector by lazy { placeholderGlyph("tag.slash") }
    val number: ImageVector by lazy { placeholderGlyph("number") }
    val lightbulbFill: ImageVector by lazy { placeholderGlyph("lightbulb.fill") }
    val folderFillBadgePlus: ImageVector by lazy { placeholderGlyph("folder.fill.badge.plus") }
    val boltFill: ImageVector by lazy { placeholderGlyph("bolt.fill") }
    val rectangleGrid1x2Fill: ImageVector by lazy { placeholderGlyph("rectangle.grid.1x2.fill") }
    val rectangleOnRectangle: ImageVector by lazy { placeholderGlyph("rectangle.on.rectangle") }
    val arrowUpArrowDown: ImageVector by lazy { placeholderGlyph("arrow.up.arrow.down") }
    val sparkles: ImageVector by lazy { placeholderGlyph("sparkles") }
    val star: ImageVector by lazy { placeholderGlyph("star") }

    /** SF names this set can draw, in picker order; the first is the default rule icon. */
    private val named: Map<String, () -> ImageVector> = linkedMapOf(
        "folder.badge.gearshape" to { MacGlyphs.folderFillBadgeGearshape },
        "film" to { HubGlyphs.film },
        "tv" to { HubGlyphs.tv },
        "theatermasks" to { theatermasks },
        "star" to { star },
        "star.fill" to { starFill },
        "sparkles" to { sparkles },
        "bolt.fill" to { boltFill },
        "lightbulb.fill" to { lightbulbFill },
        "tag" to { tag },
        "heart" to { DiscoverGlyphs.heart },
        "music.note" to { DiscoverGlyphs.musicNote },
        "book" to { DiscoverGlyphs.book },
        "face.smiling" to { DiscoverGlyphs.faceSmiling },
        "shield" to { DiscoverGlyphs.shield },
        "sun.max" to { DiscoverGlyphs.sun },
        "figure.2.and.child.holdinghands" to { DiscoverGlyphs.household },
        "globe" to { MacGlyphs.globe },
        "flag" to { MacGlyphs.flag },
        "square.grid.2x2" to { SquareGrid2x2 },
    )

    /** The icon names offered by the category icon picker. */
    val categoryIconChoices: List<String> = named.keys.toList()

    /** The glyph for a category rule's SF icon name; unknown names draw the default folder badge. */
    fun category(iconName: String): ImageVector = (named[iconName] ?: named.getValue("folder.badge.gearshape"))()

    /** The glyph for a movie sort feature's SF icon name; unknown names draw the sort arrows. */
    fun sortFeature(icon: String): ImageVector = named[icon]?.invoke() ?: arrowUpArrowDown
}
