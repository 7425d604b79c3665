package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdActionException
import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.household.MemberExtras
import ai.zallavel.core.household.PlexInviter
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.pipeline.PipelineGraph

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The household page's state and household loading.
 *
 * Most of what the page shows IS the [model]'s fields, not duplicated here. What
 * this holder adds is the rest -- the roster extras, the per-member item counts,
 * the household's active media server, the household settings -- the mutations
 * the page runs, and how to refresh all of it.
 */
class HouseholdPageState(
    val model: HouseholdModel,
    private val scope: CoroutineScope,
    /** The household mutations. */
    val actions: HouseholdActions = HouseholdActions(
        transport = DesktopGraph.server.transport,
        profiles = DesktopGraph.server.householdProfiles,
        watchlist = DesktopGraph.server.watchlist,
        onInviteCreated = {
            DesktopGraph.analytics.reportHouseholdInviteEvent("created")
        },
    ),
    /** The Plex inviter; a removal uses it to revoke the member's library share. */
    val plex: PlexInviter = DesktopGraph.media.plexInvites,
) {
    /** Per-member extras, keyed by member userId. */
    var extras by mutableStateOf<Map<String, MemberExtras>>(emptyMap())
        private set
    /** Item counts per member userId. */
    var itemCounts by mutableStateOf<Map<String, Int?>>(emptyMap())
        private set
    /** The household's active media server. Defaults to the household default
     *  until the read says otherwise. */
    var mediaServer by mutableStateOf(ActiveMediaServer.householdDefault)
        private set
    /** The household's maximum age ceiling. */
    var householdMaxAge by mutableStateOf(99)
        private set
    /** Whether household members may re-grab. */
    var reGrabAllowed by mutableStateOf(false)
        private set
    /** A failure from one of the per-member row mutations (the limits, the
     *  rename) -- set only on failure. */
    var rowActionError by mutableStateOf<String?>(null)
    /** A failure from any other mutation run through [write] without its own
     *  error handler. */
    var pageError by mutableStateOf<String?>(null)

    // -- Loading --------------------------------------------------------------

    /**
     * Load (and refresh) the household data for the current account: the
     * per-member extras, the per-member item counts, the household settings and
     * the active media server. Each read is independent -- one failing cannot
     * blank the others.
     */
    suspend fun refresh(household: HouseholdInfo?) {
        // A null household or household id skips the extras read and leaves the previous extras in
        // place; the other reads still run.
        household?.householdId?.let { id ->
            quietly("roster") { extras = actions.memberExtras(id) }
        }
        quietly("item counts") { itemCounts = actions.itemCounts(householdUserIds) }
        quietly("household settings") {
            // A null settings result keeps the previous maximum age and re-grab values.
            actions.householdSettings(householdUserIds)?.let {
                householdMaxAge = it.householdMaxAge
                reGrabAllowed = it.reGrabAllowedForMembers
            }
        }
        // Until this read succeeds once, mediaServer stays at the household default.
        quietly("media server") { mediaServer = actions.activeMediaServer() }
    }

    /** The user ids of the whole household. */
    private val householdUserIds: List<String>
        get() = DesktopGraph.server.householdUserIds

    /** One independent read: log a failure under its name rather than failing the refresh. */
    private suspend fun quietly(what: String, block: suspend () -> Unit) {
        // Cancellation is rethrown so a cancelled scope stops the refresh instead of logging it as
        // a failed read; every other failure is logged, and the remaining reads still run.
        try { block() } catch (e: Exception) {
            if (e is CancellationException) throw e
            AppLogger.warning("[Household] Could not read the $what: ${e.message}")
        }
    }

    // -- The mutations --------------------------------------------------------

    /**
     * The one wrapper every household-page mutation runs through: launch it on the
     * page scope, then reload the model's account state and re-read the page's own data on
     * the outcome either way. [onError] picks the failure line (the field the page paints, or
     * the callback that hands the message to its dialog). [onSuccess] runs once the block
     * completes.
     */
    fun write(
        onError: (String) -> Unit = { pageError = it },
        onSuccess: () -> Unit = {},
        block: suspend () -> Unit
    ) {
        scope.launch {
            // onSuccess sits inside the try, so a throw from it also reaches onError. A
            // cancellation is rethrown, which skips the reload and re-read below.
            try { block(); onSuccess() } catch (e: Exception) {
                if (e is CancellationException) throw e
                onError(copyOf(e))
            }
            // Reload the account and re-read the household
            model.reload()
            // The household is taken after the reload, so the re-read follows the account as it
            // now stands, for example after an ownership transfer or a removal.
            refresh(model.accountState.value.household)
        }
    }

    /** Save the household's default maximum age for members. */
    fun setMemberDefaultMaxAge(age: Int) {
        // The owner is read when the call is made, before the launched block runs.
        val owner = model.userId
        write { actions.saveMemberDefaults(owner, householdUserIds, newDefaultMaxAge = age) }
    }

    /** Allow or forbid re-grabbing for household members. */
    fun saveReGrabAllowed(allowed: Boolean) {
        val owner = model.userId
        write { actions.saveMemberDefaults(owner, householdUserIds, newReGrabAllowed = allowed) }
    }

    /** Set one member's maximum age; a null [age] clears it. */
    fun setMaxAge(member: Member, age: Int?) {
        // Row failures go to rowActionError rather than pageError, so they show against the row.
        write({ rowActionError = it }) {
            actions.setMaxAge(model.userId, member.userId, age)
        }
    }

    /** Set this member's request limit; a null [limit] clears it. */
    fun setRequestLimit(member: Member, limit: Int?) {
        write({ rowActionError = it }) {
            actions.setRequestLimit(model.userId, member.userId, limit)
        }
    }

    /** Rename this member's display name on the household roster. */
    fun renameMember(member: Member, name: String) {
        // Read when the call is made, before the launched block runs.
        val householdId = model.userId
        write({ rowActionError = it }) {
            model.settings.renameMember(householdId, member.userId, name)
        }
    }

    /** Hand household ownership to [member]. Success lands on the [write]
     *  loop's model reload. */
    fun transferOwnership(member: Member, memberName: String, selfName: String, onError: (String) -> Unit) {
        write(onError) {
            actions.transferOwnership(
                model.userId, member.userId, memberName, model.userId, selfName,
            )
        }
    }

    /** Remove a member from the household (owner action). This additionally
     *  revokes their Plex library share, reconciles the Jellyfin members, and
     *  cleans up the watched records they added. */
    fun removeMember(member: Member, onError: (String) -> Unit) {
        val householdId = model.userId
        val memberName = member.name ?: member.userId
        // Captured when the removal is requested, from the extras as they stand then. A blank
        // email counts as none.
        val recordedEmail =
            extras[member.userId]?.plexInviteEmail?.takeIf(String::isNotBlank)
        write(onError) {
            // 1) Membership removal; the result may carry the Plex email to revoke.
            val removed = model.settings.removeMember(member)
            // Record the member as removed in this device's state.
            val deviceState = PipelineGraph.deviceState
            deviceState.removedMemberIds = deviceState.removedMemberIds + member.userId
            AppLogger.info("[Household] Removed household member: $memberName (${member.userId})")
            DesktopGraph.analytics.reportHouseholdInviteEvent("member_removed")
            // 2) Reconcile the Jellyfin members now.
            quietly("Jellyfin members") {
                DesktopGraph.media.jellyfinLibrary.reconcileMembersNow()
            }

            // Prefer the email the removal returned (removed.invitePlexEmail); fall
            // back to the locally-cached one, then to the member's profile.
            val target = removed.invitePlexEmail ?: recordedEmail ?: profileEmail(householdId, member.userId)
            // A throw from the revoke reaches onError and skips the watched-record cleanup. The
            // membership removal and the device-state record have already happened by then.
            revokePlexAccess(member, memberName, target)
            // Launched separately on the page scope and not awaited, so write's reload and re-read
            // go ahead without waiting for the cleanup.
            deleteWatchedRecords(member.userId)
        }
    }

    /** The removed member's Plex invite email from the household's member
     *  profiles. Never throws -- a failure just yields null. */
    private suspend fun profileEmail(householdId: String, memberUserId: String): String? =
        try {
            DesktopGraph.server.householdProfiles.fetchMemberProfiles(householdId)[memberUserId]
                ?.plexInviteEmail?.takeIf(String::isNotBlank)
        } catch (e: Exception) {
            // Cancellation is rethrown rather than turned into a null email.
            if (e is CancellationException) throw e
            AppLogger.warning("[Household] Could not read member profiles for a removal: ${e.message}")
            null
        }

    /** Revoke the Plex library share for the removed member's invite
     *  email. A member with no email has nothing to revoke, logged plainly. */
    private suspend fun revokePlexAccess(member: Member, memberName: String, email: String?) {
        if (email.isNullOrBlank()) {
            AppLogger.info("[Household] Removed '$memberName', who has no Plex account linked to them; their Plex access, if any, is unaffected")
            return
        }
        // A false result is not logged.
        if (plex.revokeLibraryShare(email)) {
            AppLogger.info(
                "[Household] Revoked the Plex library share linked to '$memberName' (${member.userId})",
            )
        }
    }

    /** Delete the watched status records the removed member added.
     *  Fire-and-forget: logged on failure. */
    private fun deleteWatchedRecords(memberUserId: String) {
        scope.launch {
            try {
                val client = DesktopGraph.server.watchedStatus
                val allRecords = client.fetchAll()
                // A member who added the same key more than once gets a single delete for it.
                val keys = allRecords.filter { it.addedByUserId == memberUserId }.map { it.key }.distinct()
                // With nothing to delete, deleteAll is never called.
                if (keys.isEmpty()) return@launch
                client.deleteAll(keys, memberUserId)
                AppLogger.info("[Household] Deleted ${keys.size} watched status record(s) for removed member $memberUserId")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLogger.warning("[Household] Failed to clean up watched records for removed member: ${e.message}")
            }
        }
    }

    /** Revoke a pending invite (owner action). The page's write loop reloads
     *  the model's account after. */
    fun revokeInvite(inviteId: String, onError: (String) -> Unit) {
        write(onError) { model.settings.revokeInvite(inviteId) }
    }

    /** Save the household's name (owner action). */
    fun saveOwnName(householdId: String, name: String) {
        write { model.settings.saveName(householdId, name) }
    }

    /** Set THIS member's own chip icon. The write reloads the model and re-reads
     *  the page's data, so the chip repaints from the fresh read. */
    fun setOwnIcon(householdId: String, icon: String) {
        write { actions.setIcon(householdId, model.userId, icon) }
    }

    // A HouseholdActionException or OrgoApiException with no message yields an empty string. Any
    // other exception with no message falls back to its class name, for example
    // "IllegalStateException".
    companion object {
        /** The message the page shows for a failure. */
        fun copyOf(e: Exception): String = when (e) {
            is HouseholdActionException -> e.message ?: ""
            is OrgoApiException -> e.message ?: ""
            else -> e.message ?: e.javaClass.simpleName
        }

        /** Put text on the system clipboard. */
        fun copyToClipboard(text: String) {
            // A failure to reach the system clipboard is swallowed, and nothing tells the caller
            // the copy did not happen.
            runCatching {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            }
        }
    }
}
