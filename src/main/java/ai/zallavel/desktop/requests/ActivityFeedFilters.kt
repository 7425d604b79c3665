package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.ActivityFilter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Feed filters: the status filter plus a member filter.
 */
class ActivityFeedFilters {
    /**
     * Compose state, so readers recompose when either filter changes.
     */
    var activityFilter by mutableStateOf(ActivityFilter.all)
    var filterMember by mutableStateOf<String?>(null)
}
