package ai.zallavel.desktop.lists

/**
 * As a data class, failures with equal title and message compare equal.
 */
internal data class RowFailure(val title: String, val message: String)
