package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.lists.CuratedMediaType

/**
 * Loads the lookup's providers for [media] in [region]; the result is not used here.
 */
internal suspend fun providerRegionLookup(lookup: CuratedLookup, media: CuratedMediaType, region: String) {
    // Exceptions from providers propagate to the caller unhandled.
    lookup.providers(media, region)
}
