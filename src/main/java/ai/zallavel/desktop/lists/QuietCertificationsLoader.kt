package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.lists.CuratedMediaType

import kotlinx.coroutines.CoroutineScope

/**
 * Unlike loadCertifications, the lookup runs inside quietly, with this scope as receiver.
 */
internal suspend fun CoroutineScope.loadCertificationsQuietly(
    lookup: CuratedLookup,
    media: CuratedMediaType,
) { quietly { lookup.certifications(media) } }
