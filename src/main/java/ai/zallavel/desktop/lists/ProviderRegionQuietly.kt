package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.lists.CuratedMediaType

/**
 * Runs [providerRegionLookup] for [media] and [region] through [quietly].
 */
internal suspend fun providerRegionQuietly(lookup: CuratedLookup, media: CuratedMediaType, region: String) {
    // The lambda defers the call, so quietly wraps the whole lookup.
    quietly { providerRegionLookup(lookup, media, region) }
}
