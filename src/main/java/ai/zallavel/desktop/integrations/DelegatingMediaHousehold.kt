package ai.zallavel.desktop.integrations

import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.media.MediaHousehold

/** Household that forwards its tenancy answers to [target] once one is set.
 *  Until then reads are the loopback shape (owner, empty identity), with the
 *  client id taken from [clientInfo]. */
class DelegatingMediaHousehold(
    private val clientInfo: ClientInfo,
) : MediaHousehold {
    /**
     * Volatile, so a target set on one thread is seen by readers on other threads.
     */
    @Volatile
    var target: MediaHousehold? = null

    /**
     * Each read consults target afresh, so answers switch over as soon as it is set.
     */
    override val userId: String get() = target?.userId ?: ""
    override val ownerUserId: String? get() = target?.ownerUserId
    override val isHouseholdOwner: Boolean get() = target?.isHouseholdOwner ?: true
    override val clientId: String get() = target?.clientId ?: clientInfo.clientId
}
