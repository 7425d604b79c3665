package ai.zallavel.desktop.pipeline

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.pipeline.DeviceStateCloudKitManager
import ai.zallavel.core.pipeline.HouseholdMemberRef
import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.desktop.household.HouseholdModel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Adds every id from [lastRoster] to the ids already in [droppedBefore], then
 * removes everyone present in the latest [roster], so a member who is back in
 * the roster no longer counts as dropped.
 */
internal fun droppedAfter(droppedBefore: Set<String>, lastRoster: Set<String>, roster: Set<String>): Set<String> =
    (droppedBefore + lastRoster) - roster

/**
 * The Desktop side of the pipeline's [PipelineHousehold]: a view over the target's [HouseholdModel].
 * The member list is built from the roster in the target's standing ([rosterChanged]) and from the
 * watchlist items each member added ([discoverMembers]).
 *
 * Names shown for members come from the roster, or from the `addedByDisplayName` captured on a
 * member's own items (persisted under [MEMBER_NAMES_KEY]). A member with no known name shows as
 * [UNKNOWN_NAME], and [logName] falls back to the first 8 characters of the userId.
 *
 * @param deviceState Resolved lazily; read for the persisted removed member ids.
 */
class DesktopPipelineHousehold(
    private val clientInfo: ClientInfo,
    private val defaults: KeyValueStore,
    private val deviceState: () -> DeviceStateCloudKitManager,
    private val scope: CoroutineScope,
) : PipelineHousehold {
    /**
     * The model whose [HouseholdModel.standing] drives the roster. Re-subscribes on reassignment; the
     * collector runs in [scope].
     */
    @Volatile var target: HouseholdModel? = null
        set(value) {
            // Cancelling the previous collector before launching the new one keeps a replaced
            // model from rebuilding the roster after the switch. Assigning null cancels it and
            // leaves no collector.
            field = value
            watch?.cancel()
            watch =
                value?.let { scope.launch { it.standing.collect { rosterChanged() } } }
        }

    private var watch: Job? = null

    /**
     * Names captured from other members' items, stored as a JSON object under [MEMBER_NAMES_KEY].
     * A missing or unreadable value reads as empty.
     */
    private var memberNameMap: Map<String, String>
        get() = defaults.getString(MEMBER_NAMES_KEY, null)?.let { raw ->
            runCatching {
                // Any parse or read failure drops the whole map, not just the bad entry, and the
                // getter yields an empty map.
                JSONObject(raw).let { o -> o.keySet().associateWith { o.getString(it) } }
            }.getOrNull()
        } ?: emptyMap()
        set(value) {
            // Each assignment rewrites the full JSON object, so callers pass the complete map.
            defaults.edit().putString(MEMBER_NAMES_KEY, JSONObject(value).toString()).commit()
        }

    private data class Member(
        val userId: String,
        var displayName: String,
        var itemCount: Int,
        val isCurrentUser: Boolean,
        /** Newest `dateAdded` among the member's items, else null. */
        var lastActive: Instant?,
        val isOwner: Boolean,
        /** JOIN date from the roster; null for a member known only from its items. */
        val joinedAt: String?,
    ) {
        /** The display name when it is a real name, i.e. neither empty nor the userId placeholder. */
        val knownName: String?
            get() = displayName.takeIf { it.isNotEmpty() && it != placeholderName(userId) }

        /**
         * The composer chip label: "Me" for myself; otherwise the known name, else the
         * [UNKNOWN_NAME] placeholder.
         */
        val chipLabel: String
            get() =
                if (isCurrentUser) {
                    "Me"
                } else {
                    // A roster name equal to the first 8 characters of the userId counts as
                    // unknown. For userId "abcdefgh42" and name "abcdefgh", the chip shows the
                    // placeholder.
                    knownName ?: UNKNOWN_NAME
                }
    }

    private val _friendlyName = MutableStateFlow("")
    val friendlyNameFlow: StateFlow<String> = _friendlyName.asStateFlow()

    /**
     * tryEmit never suspends. With no subscriber the signal is dropped. With 8 signals already
     * buffered it returns false, but the pending ones still wake the subscriber.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    override val changes: Flow<Unit> = _changes.asSharedFlow()

    /**
     * Fires only when a userId joins the member set, not on the count/timestamp-only updates that
     * [discoverMembers] also makes.
     */
    private val _membersDidChange = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val householdMembersDidChange: Flow<Unit> = _membersDidChange.asSharedFlow()

    /**
     * Writers replace the whole list under membersLock. Unlocked readers therefore see either the
     * old or the new list, never a partial one.
     */
    @Volatile private var members: List<Member> = emptyList()
    private val membersLock = Any()

    /**
     * The member ids of the last roster, compared with the next one to track members that have
     * vanished from it ([droppedFromRoster]).
     */
    private var lastRoster: Set<String> = emptySet()

    /** Members that have vanished from the roster (see [lastRoster]). */
    private var droppedFromRoster: Set<String> = emptySet()

    override val userId: String get() = target?.userId ?: ""

    val ownerUserId: String? get() = target?.ownerUserId

    /**
     * Without a target this user is treated as owner.
     */
    override fun isHouseholdOwner(): Boolean = target?.isHouseholdOwner ?: true

    override val clientId: String get() = clientInfo.clientId

    /** The target's current household standing, if any. */
    private val standing: HouseholdStanding? get() = target?.standing?.value

    /** Whether the current standing reports this user as a household member; false without one. */
    val isHouseholdMember: Boolean get() = standing?.isHouseholdMember ?: false

    /** This install's device id. */
    val deviceId: String get() = clientInfo.deviceId

    /**
     * Self, the owner, and every other member that is not a `device-` or `invite-` entry. The empty
     * id is never included.
     */
    override val householdUserIds: Set<String>
        get() {
            val ids = mutableSetOf(userId)
            ownerUserId?.takeIf { it.isNotEmpty() }?.let { ids += it }
            members.filter { !it.isCurrentUser && !it.userId.startsWith("device-") && !it.userId.startsWith("invite-") }
                .forEach { ids += it.userId }
            ids.remove("")
            return ids
        }

    /** Identical to [householdUserIds]. */
    val watchlistQueryUserIds: Set<String> get() = householdUserIds

    /** Every member with its chip label and item count. */
    override val householdMembers: List<HouseholdMemberRef>
        get() = members.map { HouseholdMemberRef(it.userId, it.chipLabel, it.itemCount) }

    /**
     * The best name we can back up for [userId]: for me, the session's friendly name; for others, the
     * captured name, else the member's real roster name. Null, not the id, when none is known.
     */
    override fun knownName(userId: String?): String? {
        if (userId.isNullOrEmpty()) return null
        if (userId == this.userId) return _friendlyName.value.ifEmpty { null }
        // For other members, a captured name takes precedence over the roster name. Each lookup
        // re-reads and re-parses the stored JSON.
        memberNameMap[userId]?.takeIf { it.isNotEmpty() }?.let { return it }
        return members.firstOrNull { it.userId == userId }?.knownName
    }

    /** The name to show for [userId], or [UNKNOWN_NAME]. */
    fun displayName(userId: String?): String = knownName(userId) ?: UNKNOWN_NAME

    /** Log attribution: the known name, else a placeholder built from the userId (or "nil"). */
    fun logName(userId: String?): String = knownName(userId) ?: placeholderName(userId ?: "nil")

    /** Derives each member's item count, last activity and captured name from the watchlist items. */
    fun discoverMembers(items: List<WatchlistItem>) {
        // The same lock as rosterChanged, so the two never interleave their read-modify-write of
        // members.
        synchronized(membersLock) {
            val countByUser = mutableMapOf<String, Int>()
            val lastActiveByUser = mutableMapOf<String, Instant>()
            // The captured name per userId, and the `dateAdded` it carried — so the newest item's name
            // wins among several, rather than iteration order deciding.
            val capturedByUser = mutableMapOf<String, Pair<String, Instant>>()
            for (wi in items) {
                // Items with no addedByUserId are neither counted nor named.
                val uid = wi.addedByUserId ?: ""
                if (uid.isEmpty()) continue
                countByUser[uid] = (countByUser[uid] ?: 0) + 1
                // Greatest dateAdded per member.
                lastActiveByUser[uid] = maxOf(lastActiveByUser[uid] ?: wi.dateAdded, wi.dateAdded)
                // Capture a name for other members' handles only.
                val name = wi.addedByDisplayName
                if (uid != userId && !name.isNullOrEmpty()) {
                    val (_, kept) = capturedByUser[uid] ?: Pair(null, null)
                    // The comparison is strict, so on equal dates the first item seen keeps its
                    // name.
                    if (kept == null || wi.dateAdded > kept) capturedByUser[uid] = name to wi.dateAdded
                }
            }
            // Persist captured names for users that are not yet members and have no stored name.
            val alreadyMember = members.mapTo(mutableSetOf()) { it.userId }
            val names = memberNameMap.toMutableMap()
            for ((uid, capture) in capturedByUser) {
                // A stored name is never overwritten here, and existing members' names are not
                // stored.
                if (uid !in alreadyMember && names[uid] == null) {
                    names[uid] = capture.first
                }
            }
            // Skips the store write when nothing was added.
            if (names != memberNameMap) {
                memberNameMap = names
            }
            // Counts are recomputed from this batch alone: a member with no items in it drops to
            // 0. lastActive keeps its previous value.
            val seen = members.map { m ->
                m.copy(
                    // Keep the friendly name live for self.
                    displayName = if (m.isCurrentUser) _friendlyName.value else m.displayName,
                    itemCount = countByUser[m.userId] ?: 0,
                    lastActive = lastActiveByUser[m.userId] ?: m.lastActive,
                )
            }.toMutableList()
            val seenIds = seen.mapTo(mutableSetOf()) { it.userId }
            // Skip persistently removed members and members that vanished from the roster.
            val removed = deviceState().removedMemberIds + droppedFromRoster
            for ((uid, count) in countByUser) {
                if (uid !in seenIds && uid !in removed) seen.add(
                    Member(
                        userId = uid,
                        displayName = if (uid == userId) _friendlyName.value else (names[uid] ?: placeholderName(uid)),
                        itemCount = count,
                        isCurrentUser = uid == userId,
                        lastActive = lastActiveByUser[uid],
                        isOwner = false,
                        joinedAt = null,
                    ),
                )
            }
            // joinedAt is compared as a string, so the order is chronological only for uniformly
            // formatted timestamps. Equal keys keep their prior order because the sort is stable.
            members = sortedByJoinDate(seen)
            _changes.tryEmit(Unit)
            // Notify the composer only when a new member appeared, not on count/lastActive updates.
            val afterIds = members.mapTo(mutableSetOf()) { it.userId }
            // alreadyMember predates this update, so only additions fire. Count changes and
            // removals do not.
            if ((afterIds - alreadyMember).isNotEmpty()) _membersDidChange.tryEmit(Unit)
        }
    }

    /** Wired to `HouseholdModel.standing` — rebuilds the member list from the roster. */
    internal fun rosterChanged() {
        synchronized(membersLock) {
            val status = standing?.household
            // Without a household, the friendly name becomes empty, which knownName reports as
            // null for self.
            _friendlyName.value = status?.myName ?: ""
            val priorIds = members.mapTo(mutableSetOf()) { it.userId }
            // The roster carries no counts or activity, so these are taken from the member's
            // previous entry.
            var roster = (status?.members ?: emptyList()).map { hm ->
                val existing = members.firstOrNull { it.userId == hm.userId }
                // Self from the live session; others from the server, else a placeholder.
                val isMe = hm.userId == userId
                Member(
                    hm.userId,
                    if (isMe) _friendlyName.value else (hm.name ?: placeholderName(hm.userId)),
                    existing?.itemCount ?: 0,
                    isMe,
                    existing?.lastActive,
                    hm.isOwner,
                    hm.joinedAt,
                )
            }
            // Only a present household updates the vanished-member tracking (see [lastRoster]).
            if (status != null) {
                val rosterIds = roster.mapTo(mutableSetOf()) { it.userId }
                droppedFromRoster = droppedAfter(droppedFromRoster, lastRoster, rosterIds)
                // Updated after droppedAfter, so the comparison is always against the previous
                // roster.
                lastRoster = rosterIds
            }
            // Keep members known only from items, except self, vanished members and persisted removals.
            val removed = droppedFromRoster + deviceState().removedMemberIds
            // Self is excluded here, so self stays listed only while the roster contains it.
            val ghosts = members.filter { captured ->
                roster.none { it.userId == captured.userId } &&
                    captured.userId != userId &&
                    captured.userId !in removed
            }
            // Roster entries come first, so a member present in both is taken from the roster.
            roster = roster + ghosts
            members = sortedByJoinDate(roster)
            _changes.tryEmit(Unit)
            val afterIds = members.mapTo(mutableSetOf()) { it.userId }
            // Like discoverMembers, this fires only when an id is added.
            if ((afterIds - priorIds).isNotEmpty()) _membersDidChange.tryEmit(Unit)
        }
    }

    /** Reloads the target household; [force] is not used. */
    suspend fun refreshInvites(force: Boolean) {
        // With no target, nothing happens.
        target?.reload()
    }

    private companion object {
        /** Shown where no name for a member is known. */
        const val UNKNOWN_NAME = "Household member"

        /** The store key the captured member names are kept under. */
        const val MEMBER_NAMES_KEY = "OrgoHouseholdMemberNames"

        /** A placeholder for [userId] when no real name is known — its first 8 chars. */
        fun placeholderName(userId: String): String = userId.take(8)

        /** Owner first, then members without a join date, then by join date. */
        private fun sortedByJoinDate(list: List<Member>): List<Member> =
            list.sortedWith(
                compareBy(
                    { if (it.isOwner) 0 else if (it.joinedAt == null) 1 else 2 },
                    { it.joinedAt ?: "" },
                ),
            )
    }
}
