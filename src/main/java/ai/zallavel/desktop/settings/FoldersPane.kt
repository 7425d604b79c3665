package ai.zallavel.desktop.settings

/**
 * Escaped as a UTF-16 surrogate pair, so length is 2, not 1.
 */
private const val FOLDER_EMOJI = "\uD83D\uDCC1"
private const val FILE_EMOJI = "\uD83D\uDCC4"
private const val BRANCH = "\u2514\u2500"
private const val MAX_RECENT_YEARS = 5
