package ai.zallavel.desktop.detail.components

/**
 * Each when in EpisodeRequestBadge is exhaustive over these values, so a new constant needs a
 * branch in every one.
 */
internal enum class EpisodeRequestState {
    requesting,
    searching,
    downloading,
    available,
    inLibrary,
}
