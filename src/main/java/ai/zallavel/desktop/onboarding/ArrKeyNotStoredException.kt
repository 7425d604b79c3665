package ai.zallavel.desktop.onboarding

import java.io.IOException

/**
 * Thrown when an *arr's API key could not be stored. Keeps the cause's message and the cause itself.
 */
internal class ArrKeyNotStoredException(
    cause: Exception,
) : IOException(cause.message, cause)
