package ai.zallavel.desktop.shell

import ai.zallavel.desktop.theme.MacGlyphs

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * glyph is nullable because Naming has none, so every caller must handle null.
 */
enum class SettingsCategory(val title: String, val glyph: ImageVector?) {
    Automation("Automation", MacGlyphs.bolt),
    Naming("File Naming", null),
    Folders("Folders", MacGlyphs.folder),
    Integrations("Integrations", MacGlyphs.link),
    Discover("Discover", MacGlyphs.magnifyingGlass),
    Requests("Requests", MacGlyphs.bookmark),
    Lists("Lists", MacGlyphs.listBulletRectangle),
    Preferences("Preferences", MacGlyphs.sliderHorizontal3),
    Statistics("Statistics", MacGlyphs.chartBar),
    Troubleshooting("Troubleshooting", MacGlyphs.wrench),
    About("About", MacGlyphs.infoCircle),
    ;

    companion object {
        /**
         * Declaration order fixes ordinal and entries, so reordering changes both.
         */
        val START = Automation
    }
}
