package ai.zallavel.desktop.hub

/**
 * One stat's display text; value is held as a string, not a number.
 */
private data class StatMetric(val label: String, val value: String, val detail: String)
