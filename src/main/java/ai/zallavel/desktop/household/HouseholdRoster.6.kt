package ai.zallavel.desktop.household

import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.net.Member
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

// The member pane of the household roster. It lays out one member's header, name,
// content rating, request limit, items count, server access, and the confirmation
// strip for transferring ownership or removing the member.
// Members used here and declared elsewhere in the file:
//   private fun PaneHeader(pane: PaneContext, glyphName: String, isMe: Boolean, name: String, editable: Boolean, chips: @Composable () -> Unit)
//   private fun DisplayNameRow(pane: PaneContext, member: Member, placeholder: String)
//   private fun ConfirmStrip(pane: PaneContext, sentence: String, title: String, perform: () -> Unit)
//   private fun PaneFooter(content: @Composable () -> Unit)
//   private fun standingIncludes(standing: State<*>, cap: TierCapability): Boolean
//   private fun memberChips(isSameAccount: Boolean)
//   private fun memberContentRating(member: Member, state: HouseholdPageState, scope: RowScope)
//   private fun memberRequestLimit(member: Member, state: HouseholdPageState, scope: RowScope)
//   private fun memberItemsAdded(pane: PaneContext, member: Member, scope: RowScope)
//   private fun transferDone(state: HouseholdPageState, title: String, it: String)
//   private fun removeDone(state: HouseholdPageState, title: String, it: String)
@Composable
private fun MemberPane(pane: PaneContext, member: Member) {
    val s = pane.state
    val standing = s.model.standing.collectAsState()
    // The lambda holds the State itself rather than a snapshot of its value, so it is rebuilt only
    // when collectAsState returns a different State object.
    val containsCap = remember(standing) { { t: TierCapability -> standingIncludes(standing, t) } }
    // Members whose userId starts with "device-" are this account's own devices. They get no
    // server access section and no remove or transfer actions.
    val sameAccount = member.userId.startsWith("device-")
    val name = pane.roster.name(member)

    Column {
        // Falls back to the generic "person.fill" glyph when the roster has no icon for this
        // member.
        PaneHeader(pane, pane.icon(member) ?: "person.fill", isMe = false, name = name, editable = false, chips = { memberChips(sameAccount) })
        DisplayNameRow(pane, member, "Display name")

        if (containsCap(TierCapability.MemberAgeRatings)) {
            PaneRow("Content rating") { memberContentRating(member, s, this) }
        } else {
            // Without the tier capability the row has no content and links to the plans page
            // through pane.openPlans.
            PaneRow("Content rating", pane.openPlans) { }
        }

        // Request limit — the owner is never limited, so say so plainly.
        if (member.isOwner) {
            // The owner check runs before the capability check, so the owner sees the unlimited
            // note on every tier.
            PaneRow("Request limit") { }
            PaneHint("Yours is not limited. Every other member has their own daily limit, and there is no household-wide one.")
        } else if (containsCap(TierCapability.RequestLimits)) {
            PaneRow("Request limit") { memberRequestLimit(member, s, this) }
            PaneHint("Their own daily limit, counted from midnight UTC. The owner is never limited.")
        } else {
            PaneRow("Request limit", pane.openPlans) { }
        }

        // Tier-free: shown for every member.
        PaneRow("Items added") { memberItemsAdded(pane, member, this) }

        // Server access — owner-only, and never offered for your own devices.
        if (s.model.isHouseholdOwner && !sameAccount) {
            PaneDivider()
            MemberServerAccessSection(s, pane.household, member, name)
        }

        // Household-wide re-grab row note.
        PaneDivider()
        Text(
            buildAnnotatedString {
                append("Re-grabbing releases is ")
                withStyle(SpanStyle(fontWeight = MacType.calloutSemibold.fontWeight)) {
                    append(if (s.reGrabAllowed) "on" else "off")
                }
                append(" for every member. It is a household setting, set below.")
                if (sameAccount) append(" This is one of your own devices, so there is no ownership to transfer.")
            },
            style = MacType.callout,
            color = Mac.colors.ink(0.8f),
        )

        // Two-step confirmation strip, or footer actions.
        val myName = pane.household.myName ?: ""
        // Compared by equality, so a pending confirmation for a different member's userId falls
        // through to the footer.
        when (pane.confirmation) {
            RowConfirmation.Transfer(member.userId) -> {
                val title = "Make $name Owner"
                // Keyed on the names too, so the closure never transfers with a stale name or
                // title.
                val run = remember(s, member, name, myName, title) {
                    { s.transferOwnership(member, name, myName) { transferDone(s, title, it) } }
                }
                ConfirmStrip(
                    pane,
                    sentence = "Transfer ownership to $name? You will become a regular member and lose the ability to manage invites.",
                    title = title,
                    perform = run,
                )
            }
            RowConfirmation.Remove(member.userId) -> {
                val title = "Remove $name"
                val run = remember(s, member, title) {
                    { s.removeMember(member) { removeDone(s, title, it) } }
                }
                ConfirmStrip(
                    pane,
                    sentence = "Remove $name from your household? Their invite will be revoked and they will no longer be able to add items to your requests.",
                    title = title,
                    perform = run,
                )
            }
            else -> PaneFooter {
                if (sameAccount) {
                    Text(
                        "This is one of your own devices. There is no ownership to transfer between devices on the same account.",
                        style = MacType.caption,
                        color = Mac.inkMute,
                    )
                    AccentButton("Done") { pane.closePane() }
                } else {
                    ButtonWrapRow(spacing = 10.dp, lineSpacing = 8.dp) {
                        DangerButton(
                            label = "Remove $name",
                            glyph = "trash",
                            disabled = pane.state.mutating,
                            onClick = { pane.confirmTransfer = null; pane.confirmRemove = member.userId },
                        )
                        AccentButton(
                            label = "Make $name Owner",
                            glyph = "key.fill",
                            disabled = false,
                            onClick = { pane.confirmTransfer = member.userId; pane.confirmRemove = null },
                        )
                    }
                }
            }
        }
    }
}
