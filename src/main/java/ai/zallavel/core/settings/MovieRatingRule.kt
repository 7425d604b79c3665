package ai.zallavel.core.settings

import java.util.UUID

/** Sorts a movie carrying any of [certifications] into [targetDirectory]. */
data class MovieRatingRule(
    val id: String = UUID.randomUUID().toString(),
    val certifications: List<ContentCertification> = emptyList(),
    val targetDirectory: String = "",
)
