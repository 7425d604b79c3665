package ai.zallavel.desktop.settings

/**
 * Reference to format12Hour, so it can be passed around as a value.
 */
internal val format12HourReference: (Int) -> String = ::format12Hour
