package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.lists.CuratedMediaType

/**
 * Suspends until the lookup finishes; any exception it throws reaches the caller uncaught.
 */
internal suspend fun loadCertifications(lookup: CuratedLookup, media: CuratedMediaType) { lookup.certifications(media) }
