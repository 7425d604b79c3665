package ai.zallavel.desktop.household

/** Purchase report window: one hour. */
private const val PURCHASE_REPORT_WINDOW_MS = 60L * 60L * 1000L

/**
 * Wall-clock milliseconds, matching PURCHASE_REPORT_WINDOW_MS (60 × 60 × 1000 = 3,600,000).
 */
private fun now(): Long = System.currentTimeMillis()
