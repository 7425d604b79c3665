package ai.zallavel.desktop

// Runs a command and returns its failure, if any, instead of letting it escape.
internal suspend inline fun catching(call: suspend () -> Unit): Throwable? = runCatching { call() }.exceptionOrNull()
