package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.media.mdblist.MDBListSyncResult

/** Everything the MDBList badge needs to know, gathered in one value. */
data class MDBListCardState(
    val connection: MDBListConnection?,
    val arrConfigured: Boolean,
    val serviceOnline: Boolean?,
    val isSyncing: Boolean,
    val isRateLimited: Boolean,
    val lastSyncResult: MDBListSyncResult?,
    val userListCount: Int,
) {
    /**
     * Branch order sets priority: no connection beats syncing, syncing beats rate limiting, and
     * any sync error wins over the online check.
     */
    val badgeState: MDBListBadgeState
        get() = when {
            connection == null -> MDBListBadgeState.NotConnected
            isSyncing -> MDBListBadgeState.Syncing
            isRateLimited -> MDBListBadgeState.RateLimited
            lastSyncResult?.hasErrors == true -> MDBListBadgeState.SyncFailed
            // An unknown online status shows as not connected rather than as an auth failure.
            serviceOnline == null -> MDBListBadgeState.NotConnected
            serviceOnline -> MDBListBadgeState.Connected
            else -> MDBListBadgeState.AuthFailed
        }

    /** Selected count when any lists are selected, otherwise the user's list count. */
    val resolvedListCount: Int
        get() = connection?.selectedListIds?.size?.takeIf { it > 0 } ?: userListCount
}
