package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdActionException
import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Member-side "leave this household" flow.
 *
 * There is deliberately NO local wipe here: only the membership is released, and the
 * next standing refresh decides what the surface shows.
 *
 * The authenticated call itself is injected, so the flow can be exercised against a
 * recording fake.
 */
class HouseholdLeave(
    /**
     * The leave call, given the household id and its invite code: true once the
     * membership is gone. Throws when the leave is refused or unreachable.
     */
    private val leave: suspend (householdId: String, inviteCode: String) -> Boolean,
    /** Forces an immediate standing refresh. */
    private val beatNow: () -> Unit,
) {
    private val state = MutableStateFlow<Phase>(Phase.Idle)

    /** The states this surface walks through. No `Success` terminal: a completed
     *  leave returns to Idle. */
    sealed interface Phase {
        data object Idle : Phase
        data object Leaving : Phase
        data class Failed(val message: String) : Phase
    }

    val phase: StateFlow<Phase>
        get() = state.asStateFlow()

    /** Presentation hook set by the hosting surface; a no-op by default. */
    var present: () -> Unit = {}

    /** Returned to Idle, or reopened at a member card with no sign it was just
     *  attempted. A flow already Leaving is left alone. */
    fun reset() {
        // Only a settled state is cleared, so reset can't hide an in-flight leave.
        if (state.value != Phase.Leaving) state.value = Phase.Idle
    }

    /**
     * Runs the release. Returns true once the server has confirmed the leave, so
     * the caller can close the dialog and let the re-heartbeat repaint the surface.
     * Never clears local library data.
     */
    suspend fun confirm(standing: HouseholdStanding?): Boolean {
        // A null standing, a non-member, or a household without an id returns false without ever
        // entering Leaving.
        val member = standing?.takeIf { it.isHouseholdMember } ?: return false
        val householdId = member.household.householdId ?: return false
        // Stops a second confirm while one is in flight. That call returns false and leaves the
        // running leave's state untouched.
        if (state.value == Phase.Leaving) return false
        state.value = Phase.Leaving
        val confirmed = try {
            leave(householdId, member.household.inviteCode)
        } catch (cancelled: CancellationException) {
            state.value = Phase.Idle
            throw cancelled
        } catch (refused: HouseholdActionException) {
            // A rejection folds to one honest cause: the member is still in their household.
            AppLogger.warning("[Household] Leave refused: ${refused.message}")
            state.value = Phase.Failed(refusedCopy(member.entitlement.householdOwnerName))
            return false
        } catch (unreachable: Exception) {
            AppLogger.warning("[Household] Leave did not reach the server: ${unreachable.message}")
            state.value = Phase.Failed(UNREACHABLE)
            return false
        }
        // Pull the new standing now rather than waiting out the interval.
        beatNow()
        // A false result means the server answered without confirming, so the member gets NOT_LEFT
        // rather than Idle.
        state.value = if (confirmed) Phase.Idle else Phase.Failed(NOT_LEFT)
        return confirmed
    }

    companion object {
        /** The row on the member card that opens the dialog, and its title. */
        const val CARD_TITLE = "Membership"
        const val CARD_ACTION = "Leave Household…"

        /** The stakes of leaving: the member returns to Free and can start their
         *  own household. */
        const val CARD_DETAIL = "Leave to start your own on the Free plan."

        /** The member body's headline, naming the owner when known. */
        fun cardHeadline(ownerName: String?): String = if (ownerName != null) {
            "You're in $ownerName's household"
        } else {
            "You're in someone else's household"
        }

        /** Named in full: the member has to understand what they give up. */
        fun title(ownerName: String?): String = if (ownerName != null) {
            "Leave $ownerName's Household?"
        } else {
            "Leave This Household?"
        }

        fun body(ownerName: String?): String {
            // An owner name gets "'s" appended. A null name reads "this household's library".
            val whose = ownerName?.let { "$it's" } ?: "this household's"
            return "You'll stop sharing $whose library and requests. Your settings " +
                "stay. You can start your own household."
        }

        const val ACTION = "Leave Household"
        const val CANCEL = "Cancel"
        const val LEAVING = "Leaving…"

        /** The refused terminal line, precisely worded: the member is STILL a
         *  member. */
        fun refusedCopy(ownerName: String?): String {
            // A null owner gives "Couldn't leave this household."
            val whose = ownerName?.let { "$it's" } ?: "this"
            return "Couldn't leave $whose household. You're still a member. " +
                "Try again in a moment."
        }

        const val NOT_LEFT =
            "Couldn't confirm that you left, so you're still a member. Try again in a moment."
        const val UNREACHABLE =
            "Couldn't reach ZallaVel, so you're still a member. " +
                "Check your connection and try again."
    }
}

/**
 * The leave-household affordance: who it is for, the Settings card, and the
 * confirm sheet driven by the [HouseholdLeave] state machine.
 *
 *  - [showsLeaveHousehold] gates the card on the household facts and stays
 *    hidden in demo mode and preview;
 *  - the copy is produced by [HouseholdLeave] (owner-naming).
 */

/**
 * Leave Household is shown only to a household member (see
 * [HouseholdStanding.isHouseholdMember]) whose household carries an id, and
 * never in demo mode or preview.
 */
fun showsLeaveHousehold(
    standing: HouseholdStanding?,
    demoMode: Boolean,
    preview: Boolean,
): Boolean =
    if (demoMode || preview || standing == null) {
        // Demo mode, preview and an unknown standing all hide the card before membership is
        // checked.
        false
    } else {
        // A member whose household has no id still gets no card, since there would be no household
        // to leave.
        standing.isHouseholdMember && standing.household.householdId != null
    }

/**
 * The Settings **Membership** card: a headline naming the owner's account and a
 * quiet destructive button that raises the leave flow through [onLeave].
 */
@Composable
public fun LeaveHouseholdCard(
    ownerName: String?,
    onLeave: () -> Unit,
) {
    SettingsCard(
        title = "Membership",
        icon = HouseholdGlyphs.personCropCircle,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            ) {
                Text(
                    text = HouseholdLeave.cardHeadline(ownerName),
                    color = Mac.colors.primaryText,
                    style = MacType.calloutMedium,
                )
                PaneHint("Leave to start your own on the Free plan.")
            }
            QuietPaneButton(
                title = "Leave Household\u2026",
                destructive = true,
                onClick = onLeave,
            )
        }
    }
}

/**
 * The **Leave Household** confirm sheet. Cancel is the quiet button; Leave
 * Household is destructive. Escape and Cancel close the sheet, and it closes
 * itself once the user is no longer a household member and no leave is in
 * flight.
 */
@Composable
public fun LeaveHouseholdSheet(
    model: HouseholdModel,
    close: () -> Unit,
) {
    val standing by model.standing.collectAsState()
    val phase by model.leave.phase.collectAsState()
    val ownerName = standing?.entitlement?.householdOwnerName
    val leaving = phase == HouseholdLeave.Phase.Leaving

    // Every presentation starts from a clean leave machine.
    LaunchedEffect(Unit) { model.leave.reset() }
    // Close once membership is gone, unless a leave is still running.
    val member = standing?.isHouseholdMember
    // Keyed on the nullable member flag, so this runs on first composition and again only when
    // membership changes between true, false and null. A null standing counts as not a member, so
    // a sheet opened without a membership closes at once.
    LaunchedEffect(member) {
        if (standing?.isHouseholdMember != true && !leaving) close()
    }

    // Remembered so the same callback survives recomposition. Close is handed to confirmLeave so
    // the leave flow can dismiss the sheet itself.
    val onLeave: () -> Unit = remember(model, close) { { model.confirmLeave(close) } }
    LeaveHouseholdSheetBody(
        ownerName = ownerName,
        phase = phase,
        onCancel = close,
        onLeave = onLeave,
    )
}

/**
 * The sheet body, split from [LeaveHouseholdSheet] so it can be driven with a
 * fixed phase: Cancel then Leave Household, the "Leaving\u2026" state in which
 * Cancel is disabled and the leave button does nothing, and an inline failure.
 */
@Composable
public fun LeaveHouseholdSheetBody(
    ownerName: String?,
    phase: HouseholdLeave.Phase,
    onCancel: () -> Unit,
    onLeave: () -> Unit,
) {
    val colors = Mac.colors
    val leaving = phase == HouseholdLeave.Phase.Leaving
    val focus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node. A failed focus request
    // is dropped rather than crashing the sheet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Rebuilt when leaving changes, so Escape is ignored while a leave runs. Only KeyDown triggers
    // cancel, so a single press cannot cancel twice. Returning true consumes Escape; every other
    // key passes on.
    val onKey: (KeyEvent) -> Boolean =
        remember(leaving, onCancel) {
            { event ->
                when {
                    event.type == KeyEventType.KeyDown && event.key == Key.Escape && !leaving -> {
                        onCancel()
                        true
                    }
                    else -> false
                }
            }
        }

    // focusRequester comes before focusable so the requester targets this column.
    // onPreviewKeyEvent sees Escape before any child does.
    Column(
        modifier =
            Modifier
                .width(MacTokens.Modal.confirmWidth)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent(onKey)
                .padding(MacTokens.Modal.padding),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            Text(
                text = HouseholdLeave.title(ownerName),
                modifier = Modifier.semantics { heading() },
                color = colors.primaryText,
                style = MacType.title2Semibold,
            )
            Text(
                text = HouseholdLeave.body(ownerName),
                color = colors.secondaryText,
                style = MacType.body,
            )
            // The smart cast to Failed gives access to the message, so the failure row appears
            // only in that phase.
            if (phase is HouseholdLeave.Phase.Failed) {
                LeaveFailure(phase.message)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes all spare width, pushing Cancel and Leave Household to the trailing edge.
            Spacer(Modifier.weight(1f))
            QuietPaneButton(title = "Cancel", enabled = !leaving, onClick = onCancel)
            SolidButton(
                label = if (leaving) "Leaving\u2026" else "Leave Household",
                kind = SolidButtonKind.Destructive,
                onClick = remember(leaving, onLeave) { { if (!leaving) onLeave() } },
            )
        }
    }
}

@Composable
private fun LeaveFailure(text: String) {
    val colors = Mac.colors
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        MacGlyph(
            MacGlyphs.exclamationTriangleFill,
            MacTokens.IconSize.sm,
            tint = colors.iconError,
        )
        Text(text = text, color = colors.errorText, style = MacType.callout)
    }
}
