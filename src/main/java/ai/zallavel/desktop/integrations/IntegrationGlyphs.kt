/*
 * Gives the integration screens one place to get their icons. The first group are getters that
 * read another glyph object on each access, so those objects stay the only owners of those
 * vectors.
 */
package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.detail.DetailGlyphs
import ai.zallavel.desktop.settings.AutomationGlyphs
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.placeholderGlyph
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Glyphs of the integration cards and pages. Names another glyph object draws are re-exported; the
 * rest are placeholders.
 */
object IntegrationGlyphs {
    val checkmarkCircleFill: ImageVector get() = HubGlyphs.checkmarkCircleFill
    val xmarkCircleFill: ImageVector get() = HubSheetGlyphs.xmarkCircleFill
    val tvFill: ImageVector get() = HubSheetGlyphs.tvFill
    val wandAndStars: ImageVector get() = MacGlyphs.wandAndStars
    val starFill: ImageVector get() = DetailGlyphs.starFill
    val gearshape2: ImageVector get() = AutomationGlyphs.gearshape2
    val folderBadgePlus: ImageVector get() = AutomationGlyphs.folderBadgePlus

    /**
     * Each of these is built once by placeholderGlyph on first access and then cached by lazy, so
     * every reader gets the same vector.
     */
    val magnifyingglassCircleFill: ImageVector by lazy { placeholderGlyph("magnifyingglass.circle.fill") }
    val filmStackFill: ImageVector by lazy { placeholderGlyph("film.stack.fill") }
    val bookFill: ImageVector by lazy { placeholderGlyph("book.fill") }
    val arrowDown: ImageVector by lazy { placeholderGlyph("arrow.down") }
}
