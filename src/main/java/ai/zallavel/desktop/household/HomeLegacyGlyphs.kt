package ai.zallavel.desktop.household

import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.ui.graphics.vector.ImageVector

/** Glyph names the add-member summary still reads from the old home screen's set. */
object HomeLegacyGlyphs {
    val PersonCropCircle: ImageVector get() = MacGlyphs.personCropCircle
}
