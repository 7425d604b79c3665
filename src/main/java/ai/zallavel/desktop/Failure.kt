package ai.zallavel.desktop

/**
 * A failure counts as rate-limited only when the caller passes true.
 */
data class Failure(val message: String, val rateLimited: Boolean = false)
