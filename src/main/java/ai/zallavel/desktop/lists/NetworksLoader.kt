package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup

/**
 * Networks take no media type, unlike genres; lookup exceptions reach the caller.
 */
internal suspend fun loadNetworks(lookup: CuratedLookup) { lookup.networks() }
