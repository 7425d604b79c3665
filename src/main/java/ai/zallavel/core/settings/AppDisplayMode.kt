package ai.zallavel.core.settings

/** Standard shows a taskbar icon and a tray icon; [MENU_BAR] ("Tray Only") shows the tray icon alone. */
enum class AppDisplayMode { STANDARD, MENU_BAR }
