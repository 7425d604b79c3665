package ai.zallavel.desktop.pipeline

/**
 * Adds every id from [lastRoster] to the ids already in [droppedBefore], then
 * removes everyone present in the latest [roster], so a member who is back in
 * the roster no longer counts as dropped.
 */
internal fun droppedAfter(droppedBefore: Set<String>, lastRoster: Set<String>, roster: Set<String>): Set<String> =
    (droppedBefore + lastRoster) - roster
