package ai.zallavel.desktop.theme

/** The three themes. Palettes in [MacPalettes]. */
enum class MacThemeKind { Purple, Dark, Light }
