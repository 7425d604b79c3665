package ai.zallavel.core.rename

/**
 * Where the AI matching service is reached and who asks: set by the app at start. Until both are
 * set (non-blank), the engine matches from file names and TMDB alone.
 */
object RenameMatchingSeams {
    @Volatile
    var clientID: () -> String? = { null }

    @Volatile
    var proxyBaseURL: () -> String? = { null }

    internal val isConfigured: Boolean
        get() = !clientID().isNullOrBlank() && !proxyBaseURL().isNullOrBlank()
}
