package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup

/**
 * Calls networks() with no media filter; any failure propagates to the caller uncaught.
 */
internal suspend fun loadNetworksAlt(lookup: CuratedLookup) { lookup.networks() }
