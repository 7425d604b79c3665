package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup

/**
 * Runs a network [lookup] step through [quietly].
 */
internal suspend fun networkLookupQuietly(lookup: CuratedLookup) {
    // networkLookupBlock runs before quietly is entered, so only the returned block is wrapped.
    quietly(networkLookupBlock(lookup))
}
