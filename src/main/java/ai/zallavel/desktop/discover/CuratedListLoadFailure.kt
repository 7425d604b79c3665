package ai.zallavel.desktop.discover

/** Thrown when a curated list cannot be loaded. */
internal class CuratedListLoadFailure(
    reason: String,
) : Exception(reason)
