package ai.zallavel.desktop.household

import ai.zallavel.core.household.AddMemberCopy
import ai.zallavel.core.household.HouseholdActionException
import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.household.MemberServerAccess
import ai.zallavel.core.household.PlexInviter
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.PendingInvite

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

/**
 * State for the add-member wizard. It holds in-progress input, result,
 * and failure state.
 */
internal class AddMemberWizardState(
    val model: HouseholdModel,
    val actions: HouseholdActions,
    val plex: PlexInviter,
    mediaServer: ActiveMediaServer,
) {
    val jellyfinActive = mediaServer is ActiveMediaServer.Jellyfin
    val plexAvailable = mediaServer.isPlex && plex.canInvite

    var currentPage by mutableIntStateOf(0)
    var memberName by mutableStateOf("")
    var plexEmail by mutableStateOf("")
    var skipPlex by mutableStateOf(false)
    var giveJellyfin by mutableStateOf(true)
    var isProcessing by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)
    var createdInvite by mutableStateOf<PendingInvite?>(null)
    var plexInviteSent by mutableStateOf(false)
    var plexInviteError by mutableStateOf<String?>(null)

    // Page layout: 0 Name → 1 Server → 2 Confirm → 3 Done. The Server
    // step is skipped — and the Confirm step becomes 1 — when neither
    // Plex invites nor Jellyfin are available.
    val serverPageIndex = 1
    val hasServerPage = plexAvailable || jellyfinActive
    /**
     * With the Server page there are 4 pages and Done is index 3; without it there are 3 and Done
     * is index 2.
     */
    val totalPages = if (hasServerPage) 4 else 3
    val confirmPageIndex = if (hasServerPage) 2 else 1
    val donePageIndex = if (hasServerPage) 3 else 2

    /**
     * Stays false when Jellyfin isn't active, even though giveJellyfin starts true.
     */
    val grantsJellyfin: Boolean get() = jellyfinActive && giveJellyfin
    val trimmedName: String get() = memberName.trim()
    val isOnDoneStep: Boolean get() = currentPage == donePageIndex

    /** Whether Next is enabled on the page the user is currently on. */
    val canAdvanceFromCurrentPage: Boolean get() = when {
        currentPage == 0 -> trimmedName.isNotEmpty()
        // Jellyfin is checked before Plex, so when both are available the Plex email never blocks
        // Next.
        currentPage == serverPageIndex && jellyfinActive -> true
        currentPage == serverPageIndex && plexAvailable -> skipPlex || MemberServerAccess.isValidEmail(plexEmail)
        // Blocks a second submit while an invite is being created.
        currentPage == confirmPageIndex -> !isProcessing
        else -> true
    }

    fun toggleSkipPlex() {
        skipPlex = !skipPlex
        // Un-skipping starts from an empty email, so Next stays disabled until a valid one is
        // typed.
        if (skipPlex) plexEmail = ""
    }

    suspend fun addMember() {
        // A refusal returns before isProcessing is set, leaving no other state changed.
        AddMemberCopy.inviteRefusal(model.standing.value)?.let { refusal ->
            errorMessage = refusal
            return
        }
        isProcessing = true
        errorMessage = null
        plexInviteError = null
        val invite = try {
            actions.createInvite(trimmedName, grantsJellyfin)
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: HouseholdActionException) {
            errorMessage = failure.message
            isProcessing = false
            return
        } catch (cause: Exception) {
            errorMessage = AddMemberCopy.inviteFailed(HouseholdPageState.copyOf(cause))
            isProcessing = false
            return
        }
        createdInvite = invite
        val email = plexEmail.trim()
        // Runs only after the invite exists; a Plex failure still lets the wizard reach Done.
        if (plexAvailable && !skipPlex && email.isNotEmpty()) sendPlexInvite(invite, email)
        isProcessing = false
        model.reload()
        currentPage = donePageIndex
    }

    /** Sends a Plex friend invite to [email], then records the email on the
     *  invite. Each failure is caught and reported separately; neither rolls
     *  back the created invite. */
    private suspend fun sendPlexInvite(invite: PendingInvite, email: String) {
        try {
            plex.inviteFriend(email)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            plexInviteError = "Plex invite failed: " + HouseholdPageState.copyOf(cause)
            AppLogger.warning("[Household] Plex invite failed: ${cause.message}")
            return
        }
        // Set before recording the email, so a recording failure still shows the share was made.
        plexInviteSent = true
        try {
            actions.updateInvitePlexEmail(invite.code, invite.name, email)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            plexInviteError = MemberServerAccess.sharedButNotRecorded(email)
            AppLogger.warning("[Household] Plex share not recorded on the server: ${cause.message}")
        }
    }
}
