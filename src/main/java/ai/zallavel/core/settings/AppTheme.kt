package ai.zallavel.core.settings

/** The app's colour theme, stored by its name. */
enum class AppTheme { PURPLE, DARK, LIGHT }
