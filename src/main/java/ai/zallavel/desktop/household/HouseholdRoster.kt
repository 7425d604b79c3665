package ai.zallavel.desktop.household

import ai.zallavel.core.household.AddMemberCopy
import ai.zallavel.core.household.AgeRatings
import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.household.RequestLimits
import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.household.allows
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Member
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.requests.HelpTooltip
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun RosterInspector(
    state: HouseholdPageState,
    household: HouseholdInfo,
    canCreateInvite: Boolean,
    totalSeats: Int,
    selection: HouseholdSelection,
    openPlans: () -> Unit,
    addMember: () -> Unit,
) {
    val colors = Mac.colors
    // Roster is built again on every recomposition and is not remembered, so it always reflects
    // the current household and ownership.
    val roster = Roster(household, state.model.isHouseholdOwner)
    // The pane and the reset effect follow this value, not the raw selection, so both always agree
    // on which row is shown.
    val effective = roster.effective(selection.selection)
    var confirmation by remember { mutableStateOf<RowConfirmation?>(null) }
    var nameTaken by remember { mutableStateOf<String?>(null) }

    // Any move to a different row drops the pending confirmation, the row error and the name-taken note.
    LaunchedEffect(effective) {
        confirmation = null
        state.rowActionError = null
        nameTaken = null
    }

    // Both arm and dismiss clear the row error, so an error from an earlier action never stays
    // beside a new or cancelled confirmation.
    val pane = PaneContext(
        state = state,
        household = household,
        roster = roster,
        canCreateInvite = canCreateInvite,
        totalSeats = totalSeats,
        confirmation = confirmation,
        nameTaken = nameTaken,
        ask = {
            state.rowActionError = null
            confirmation = it
        },
        cancel = {
            state.rowActionError = null
            confirmation = null
        },
        setNameTaken = { nameTaken = it },
        openPlans = openPlans,
        addMember = addMember,
    )

    val stroke = MacTokens.Border.base
    val column = HouseholdTokens.rosterColumn
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (roster.isOwnerAlone) Modifier else Modifier.heightIn(min = HouseholdTokens.field))
            .drawBehind {
                // A hairline divides the roster column from the pane.
                if (!roster.isOwnerAlone) {
                    // The divider sits at the roster column width, measured from the row's start.
                    val x = column.toPx()
                    drawLine(colors.separator, Offset(x, 0f), Offset(x, size.height), stroke.toPx())
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // An owner alone has no roster column, only the pane.
        if (!roster.isOwnerAlone) {
            RosterColumn(
                state = state,
                roster = roster,
                effective = effective,
                onSelect = { selection.selection = it },
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(
                    // An owner alone gets a bare column with no side or bottom padding.
                    start = if (roster.isOwnerAlone) 0.dp else MacTokens.Spacing.base,
                    top = MacTokens.Spacing.mdPlus,
                    end = if (roster.isOwnerAlone) 0.dp else MacTokens.Spacing.base,
                    bottom = if (roster.isOwnerAlone) 0.dp else MacTokens.Spacing.mdPlus,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The empty check comes first, so an empty roster shows the empty state whatever the
            // selection holds.
            when {
                // With no members and no pending invites the pane shows the empty state.
                roster.all.isEmpty() && roster.pending.isEmpty() -> MembersEmptyState(pane)
                effective is RosterSelection.Invite -> {
                    // When the selected invite is no longer among the pending ones, nothing is
                    // drawn in the pane rather than failing.
                    val invite = roster.pending.firstOrNull { it.id == effective.id }
                    if (invite != null) InvitePane(pane, invite)
                }
                effective is RosterSelection.Member -> {
                    // The selected member may have left the household; a missing match leaves the
                    // pane blank.
                    val member = roster.all.firstOrNull { it.userId == effective.userId }
                    if (member != null) {
                        if (roster.isOwner(member)) OwnerPane(pane, member) else MemberPane(pane, member)
                    }
                }
            }
        }
    }
}

private const val HouseholdIconsEnvelope = "envelope"

@Composable
private fun RosterColumn(
    state: HouseholdPageState,
    roster: Roster,
    effective: RosterSelection?,
    onSelect: (RosterSelection) -> Unit,
) {
    // Marking the column as a traversal group makes accessibility services read every roster row
    // before moving on to other content.
    Column(
        modifier =
            Modifier
                .width(HouseholdTokens.rosterColumn)
                .padding(MacTokens.Spacing.xsPlus)
                .semantics { isTraversalGroup = true },
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
    ) {
        // Groups appear in the order owners, members, pending. An empty group shows no label. For
        // example, three members are labelled "Members · 3".
        if (roster.owners.isNotEmpty()) {
            GroupLabel(text = "Owner")
            for (m in roster.owners) {
                MemberRow(state, roster, m, effective, onSelect)
            }
        }
        if (roster.others.isNotEmpty()) {
            GroupLabel(text = "Members · ${roster.others.size}")
            for (m in roster.others) {
                MemberRow(state, roster, m, effective, onSelect)
            }
        }
        if (roster.pending.isNotEmpty()) {
            GroupLabel(text = "Pending · ${roster.pending.size}")
            for (invite in roster.pending) {
                val selected = effective == RosterSelection.Invite(invite.id)
                // Invite rows are never marked as the current user.
                RosterRow(
                    selected = selected,
                    glyph = MacGlyphs.envelope,
                    isMe = false,
                    name = invite.name,
                    label = "${invite.name}, invite pending",
                    onClick = { onSelect(RosterSelection.Invite(invite.id)) },
                )
            }
        }
    }
}

@Composable
private fun MemberRow(
    state: HouseholdPageState,
    roster: Roster,
    member: Member,
    effective: RosterSelection?,
    onSelect: (RosterSelection) -> Unit,
) {
    val isMe = member.userId == roster.selfId
    val name = roster.name(member)
    // A member with no entry in itemCounts is shown with zero items rather than being left without
    // a count.
    val count = state.itemCounts[member.userId] ?: 0
    val extras = state.extras[member.userId]
    // If there are no extras for this member, or they carry no icon, the row falls back to the
    // "person.fill" glyph.
    val icon = extras?.icon ?: "person.fill"
    val selected = effective == RosterSelection.Member(member.userId)
    RosterRow(
        selected = selected,
        glyph = HouseholdGlyphs.icon(icon),
        isMe = isMe,
        name = name,
        label = "$name, ${itemsPhrase(count)}",
        onClick = { onSelect(RosterSelection.Member(member.userId)) },
    )
}

@Composable
private fun GroupLabel(text: String) {
    Text(
        text,
        style = MacType.calloutSemibold,
        color = Mac.colors.ink(0.8f),
        modifier = Modifier.padding(
            start = MacTokens.Spacing.sm,
            end = MacTokens.Spacing.sm,
            top = MacTokens.Spacing.smPlus,
            bottom = MacTokens.Spacing.xs,
        ),
    )
}

@Composable
private fun RosterRow(
    selected: Boolean,
    glyph: ImageVector,
    isMe: Boolean,
    name: String,
    label: String,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // A selected row sits on the accent fill, so text and glyph switch to onFill. One ink value
    // keeps glyph and name matching.
    val ink = if (selected) colors.onFill else colors.ink()
    // Order matters: clip comes before background and clickable, so the fill and the press ripple
    // both follow the rounded corners. Padding comes last, so the fill and tap area cover the
    // padded space.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .background(if (selected) colors.accent else colors.accent.copy(alpha = 0f))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphCircle(
            glyph = glyph,
            diameter = HouseholdTokens.glyph,
            glyphSize = MacTokens.IconSize.xsPlus,
            fill = if (isMe) colors.accent.copy(alpha = 0.5f) else colors.wash(0.14f),
            tint = ink,
        )
        // Weight 1f gives the name all the width left after the glyph.
        OneLine(name, style = MacType.calloutMedium, color = ink, modifier = Modifier.weight(1f))
    }
}

// Header row of a household pane: an avatar or glyph, the name, and the chips.
@Composable
private fun PaneHeader(
    pane: PaneContext,
    glyphName: String?,
    isMe: Boolean,
    name: String,
    editable: Boolean,
    chips: @Composable () -> Unit,
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.padding(bottom = MacTokens.Spacing.base),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is a picker only when the pane is editable; otherwise a
        // read-only glyph circle is shown.
        if (editable) {
            // A household without its own id falls back to the model's userId, so picks are then
            // reported under that id. With no glyph name, the picker shows "person.fill".
            val householdId = pane.household.householdId ?: pane.state.model.userId
            // Key the callback on the pane and the household id, not the
            // household object.
            IconPickerAvatar(
                selected = glyphName ?: "person.fill",
                diameter = HouseholdTokens.avatar,
                glyphSize = MacTokens.IconSize.md,
                onPick = remember(pane, householdId) {
                    { chosen -> paneHeaderSetIcon(pane, householdId, chosen) }
                },
            )
        } else {
            // Only the current user's pane gets the accent fill with the onFill tint. Every other
            // read-only pane uses the muted overlay and tertiary text.
            GlyphCircle(
                glyph = HouseholdGlyphs.icon(glyphName),
                diameter = HouseholdTokens.avatar,
                glyphSize = MacTokens.IconSize.md,
                fill = if (isMe) colors.accent else colors.lightOverlay,
                tint = if (isMe) colors.onFill else colors.tertiaryText,
            )
        }
        // Weight 1f gives the name and chips all the width left after the avatar and spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
        ) {
            // Single-line name above the row of chips.
            OneLine(name, style = MacType.cardTitle, color = colors.primaryText)
            // Top alignment keeps chips of different heights level along their top edge.
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                verticalAlignment = Alignment.Top,
            ) { chips() }
        }
    }
}

@Composable
internal fun ValueText(text: String) {
    Text(text, style = MacType.callout, color = Mac.colors.ink())
}

/**
 * For example, 1 gives "1 item", while 0 and 3 give "0 items" and "3 items".
 */
fun itemsPhrase(count: Int): String =
    "$count item${if (count == 1) "" else "s"}"

/**
 * Zero shows "None yet" rather than "0 items".
 */
private fun itemsValue(count: Int): String =
    if (count == 0) "None yet" else itemsPhrase(count)

/**
 * Edits a display name in this household: the signed-in member's own on their pane, or the
 * member's on another member's pane, which is saved through renameMember.
 */
@Composable
private fun DisplayNameRow(pane: PaneContext, member: Member, placeholder: String) {
    // A null name becomes empty. Trimming makes the draft and Revert use the same normalized saved
    // value.
    val known = member.name?.trim().orEmpty()
    // Re-seed the draft from the saved value whenever the member or their
    // saved name changes.
    val draft = remember(member.userId, known) { mutableStateOf(known) }
    PaneRow("Display name") { displayNameRowContent(draft, placeholder, known, pane, member, this) }
    pane.nameTaken?.let { NameTakenNote(it) }
}

/**
 * One-line guidance shown under the owner pane, or null when there is
 * nothing to say.
 */
fun ownerHint(isMe: Boolean, alone: Boolean, canInvite: Boolean): String? = when {
    // Anyone but the owner sees this line whether or not the owner is alone. Only an owner who is
    // alone and cannot invite gets no hint.
    !isMe -> "The owner can invite, remove, and change household settings."
    alone -> if (canInvite) "People you add with Add Member show up here." else null
    else -> "To hand the household over, select a member and transfer ownership."
}

/** The Owner pane: header · display name · items added · added-by-everyone · hint. */
@Composable
private fun OwnerPane(pane: PaneContext, member: Member) {
    val isMe = member.userId == pane.roster.selfId
    // This totals every roster member, the owner included. For example, counts 4, 0 and 2 show "6
    // items across 3 people".
    val householdItems = pane.roster.all.sumOf { pane.items(it) }
    val people = pane.roster.all.size
    Column {
        PaneHeader(
            pane,
            pane.icon(member) ?: if (isMe) "person.fill" else "crown.fill",
            isMe,
            pane.roster.name(member),
            isMe,
        ) {
            OwnerRowBadge(isMe, member)
        }
        if (isMe) {
            DisplayNameRow(pane, member, "Shown on items you add")
        }
        PaneRow("Items added") { OwnerRowValue(pane, member) }
        // When the owner is alone, the household total would just repeat their own count, so the
        // row is skipped.
        if (!pane.roster.isOwnerAlone) {
            PaneRow("Added by everyone") { OwnerSummaryRow(householdItems, people) }
        }
        // The divider is drawn only with a hint, so a null hint leaves no trailing rule.
        ownerHint(isMe, pane.roster.isOwnerAlone, pane.canCreateInvite)?.let {
            PaneDivider()
            PaneHint(it)
        }
    }
}

// The member pane of the household roster. It lays out one member's header, name,
// content rating, request limit, items count, server access, and the confirmation
// strip for transferring ownership or removing the member.
@Composable
private fun MemberPane(pane: PaneContext, member: Member) {
    val s = pane.state
    val standing = s.model.standing.collectAsState()
    // The lambda holds the State itself rather than a snapshot of its value, so it is rebuilt only
    // when collectAsState returns a different State object.
    val containsCap = remember(standing) { { t: TierCapability -> HouseholdCapability(standing, t) } }
    // Members whose userId starts with "device-" are this account's own devices. They get no
    // server access section and no remove or transfer actions.
    val sameAccount = member.userId.startsWith("device-")
    val name = pane.roster.name(member)

    Column {
        // Falls back to the generic "person.fill" glyph when the roster has no icon for this
        // member.
        PaneHeader(pane, pane.icon(member) ?: "person.fill", isMe = false, name = name, editable = false, chips = { HouseholdAccountBadge(sameAccount) })
        DisplayNameRow(pane, member, "Display name")

        if (containsCap(TierCapability.MemberAgeRatings)) {
            PaneRow("Content rating") { MemberMaxAgeControl(member, s) }
        } else {
            // Without the tier capability the row shows the gate and links to the plans page
            // through pane.openPlans.
            PaneRow("Content rating", pane.openPlans) { GateValue(capability = TierCapability.MemberAgeRatings) }
        }

        // Request limit — the owner is never limited, so say so plainly.
        if (member.isOwner) {
            // The owner check runs before the capability check, so the owner sees the unlimited
            // note on every tier.
            PaneRow("Request limit") { ValueText("No limit") }
            PaneHint("Yours is not limited. Every other member has their own daily limit, and there is no household-wide one.")
        } else if (containsCap(TierCapability.RequestLimits)) {
            PaneRow("Request limit") { MemberRequestLimitControl(member, s) }
            PaneHint("Their own daily limit, counted from midnight UTC. The owner is never limited.")
        } else {
            PaneRow("Request limit", pane.openPlans) { GateValue(capability = TierCapability.RequestLimits) }
        }

        // Tier-free: shown for every member.
        PaneRow("Items added") { MemberRowValue(pane, member) }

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
                    { s.transferOwnership(member, name, myName) { reportRowActionFailure(s, title, it) } }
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
                    { s.removeMember(member) { reportRowActionFailure(s, title, it) } }
                }
                ConfirmStrip(
                    pane,
                    sentence = "Remove $name from your household? Their invite will be revoked and they will no longer be able to add items to your requests.",
                    title = title,
                    perform = run,
                )
            }
            else -> if (s.model.isHouseholdOwner) PaneFooter { MemberActions(sameAccount, name, pane, member) }
        }
    }
}

/**
 * Inline confirmation for a destructive row action: the explanatory sentence, the pane's current
 * row error if any, and a destructive button titled [title] beside a Cancel button. Confirming
 * clears the previous row error before running [perform].
 */
@Composable
private fun ConfirmStrip(pane: PaneContext, sentence: String, title: String, perform: () -> Unit) {
    Column(
        modifier = Modifier.semantics {
            // Exposes the strip to accessibility services as a heading named by the button title.
            heading()
            contentDescription = title
        },
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        PaneDivider()
        Text(sentence, color = Mac.colors.ink(), style = MacType.callout)
        // Rendered only while the pane holds a row error.
        pane.state.rowActionError?.let { ErrorLine(it) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on pane and perform so a new perform replaces the cached lambda instead of
            // firing a stale action.
            val fire = remember(pane, perform) {
                {
                    // Cleared before perform so any error perform records for this attempt
                    // survives and is shown.
                    pane.state.rowActionError = null
                    perform()
                }
            }
            SolidButton(title, fire, kind = SolidButtonKind.Destructive, size = SolidButtonSize.Small)
            QuietPaneButton("Cancel", pane.cancel)
        }
    }
}

// Stacks a pane divider above a row of caller-supplied content.
@Composable
private fun PaneFooter(content: @Composable () -> Unit) {
    Column {
        // Placed before the Row, so the divider always draws above the footer items, even when
        // content emits nothing.
        PaneDivider()
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
    }
}

// Shown in place of the member list when there are no other members.
@Composable
private fun MembersEmptyState(pane: PaneContext) {
    val colors = Mac.colors
    // heightIn keeps at least the empty-state height even with little content. CenterVertically in
    // spacedBy centres the group inside that height.
    Column(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = HouseholdTokens.emptyState)
            .padding(horizontal = MacTokens.Spacing.smPlus),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterVertically),
    ) {
        // person.2.slash mark for "people not here yet".
        Box(modifier = Modifier.padding(bottom = MacTokens.Spacing.xs)) {
            MacGlyph(
                HouseholdGlyphs.person2Slash,
                size = MacTokens.IconSize.xl,
                tint = colors.ink(0.7f),
            )
        }
        Text(
            text = "No other members yet",
            style = MacType.bodySemibold,
            color = colors.ink(),
        )
        // The wording follows canCreateInvite, so it matches whether the Add Member button below
        // appears. With totalSeats = 5, the text reads "…becomes one of your 5 users…".
        Text(
            text = if (pane.canCreateInvite) "Whoever accepts an invite becomes one of your " +
                "${pane.totalSeats} users and can add to your requests." else "People you invite will show here.",
            style = MacType.callout,
            color = colors.ink(0.8f),
            textAlign = TextAlign.Center,
        )
        if (pane.canCreateInvite) {
            // This Spacer is its own child of the column, so it gets the sm gap on both sides.
            // Together with its xxs height, the button sits sm + xxs + sm below the text.
            Spacer(Modifier.padding(top = MacTokens.Spacing.xxs))
            QuietPaneButton(title = "Add Member", onClick = pane.addMember)
        }
    }
}

@Composable
private fun InvitePane(
    pane: PaneContext,
    invite: PendingInvite,
) {
    // Keyed on the invite code, so switching to another invite starts with both flags cleared.
    val copied = remember(invite.code) { mutableStateOf(false) }
    val shared = remember(invite.code) { mutableStateOf(false) }

    // Clear the copied/shared feedback two seconds after either is set.
    LaunchedEffect(copied.value, shared.value) {
        // Clearing the flags relaunches this effect with both false, and this check ends it there.
        // Setting the other flag during the wait restarts the two-second delay.
        if (copied.value || shared.value) {
            delay(2_000)
            copied.value = false
            shared.value = false
        }
    }

    Column {
        PaneHeader(
            pane = pane,
            glyphName = "envelope",
            isMe = false,
            name = invite.name,
            editable = false,
            chips = { HouseholdChip(ChipKind.Invited) },
        )

        PaneRow(label = "Invite code") {
            InviteCodeSelection(invite)
        }

        PaneRow(label = "Slot") { ValueText("Held while the invite is open") }

        PaneDivider()

        PaneHint("Revoking frees that spot immediately. The link stops working for anyone who still has it.")

        // While a revoke of this invite awaits confirmation, the confirm strip takes the footer's
        // place.
        if (pane.confirmation == RowConfirmation.Revoke(invite.id)) {
            val title = "Revoke ${invite.name}"
            val sentence = "Remove ${invite.name} from your household? They won't be able to add new items."
            // The same lambda is kept across recompositions until the invite, pane or title
            // changes.
            val perform = remember(invite, pane, title) {
                {
                    pane.state.revokeInvite(invite.id) { message ->
                        reportRowError(pane, title, message)
                    }
                }
            }
            ConfirmStrip(pane = pane, sentence = sentence, title = title, perform = perform)
        } else {
            PaneFooter { InviteActions(invite, copied, shared, pane) }
        }
    }
}

// The household roster's top-level helpers: the save path for the
// display name, the invite pane's state accessors, the member pane's standing reader, and the
// inspector's confirmation, selection and border-drawing callbacks.

internal fun displayNameRowSave(known: String, pane: PaneContext, member: Member, draftDelegate: MutableState<String>) {
        // Trimming first makes a whitespace-only draft count as empty, and a draft differing from
        // the saved name only by outer spaces count as unchanged.
        val draft = displayNameRowDraft(draftDelegate).trim()
        when {
            draft.isEmpty() || draft == known -> displayNameRowSetDraft(draftDelegate, known) // nothing to change: snap back to the saved name
            pane.household.isNameTaken(draft, member.userId) -> {
                // The name belongs to another member: report it and restore the saved name instead of saving.
                pane.setNameTaken(nameTakenCopy(draft))
                displayNameRowSetDraft(draftDelegate, known)
            }
            else -> {
                // A successful save clears any earlier name-taken notice so it does not linger
                // over the new name.
                pane.setNameTaken(null)
                // Your own row saves through saveOwnName. Every other member's row is renamed
                // through renameMember.
                if (member.userId == pane.roster.selfId) {
                    // Without a household id, the model's user id is used as the key instead.
                    pane.state.saveOwnName(pane.household.householdId ?: pane.state.model.userId, draft)
                } else {
                    pane.state.renameMember(member, draft)
                }
            }
        }
}

private fun rosterInspectorSetConfirmation(confirmationDelegate: MutableState<RowConfirmation?>, confirmation: RowConfirmation?) {
    confirmationDelegate.value = confirmation
}

private fun rosterInspectorSetNameTaken(nameTakenDelegate: MutableState<String?>, name: String?) {
    nameTakenDelegate.value = name
}

private fun displayNameRowDraft(draftDelegate: MutableState<String>): String = draftDelegate.value

private fun displayNameRowSetDraft(draftDelegate: MutableState<String>, value: String) {
    draftDelegate.value = value
}

/** Reads the member pane's standing delegate. */
private fun memberPaneStanding(standingDelegate: State<HouseholdStanding?>): HouseholdStanding? = standingDelegate.value

private fun invitePaneCopied(copiedDelegate: MutableState<Boolean>): Boolean = copiedDelegate.value

private fun invitePaneSetCopied(copiedDelegate: MutableState<Boolean>, copied: Boolean) { copiedDelegate.value = copied }

private fun invitePaneShared(sharedDelegate: MutableState<Boolean>): Boolean = sharedDelegate.value

private fun invitePaneSetShared(sharedDelegate: MutableState<Boolean>, shared: Boolean) { sharedDelegate.value = shared }

/** Arms a confirmation, clearing any prior row action error first. */
private fun rosterInspectorConfirm(state: HouseholdPageState, confirmationDelegate: MutableState<RowConfirmation?>, confirmation: RowConfirmation) {
    // Clearing the error here keeps an error from the previous action off the new confirmation.
    state.rowActionError = null
    rosterInspectorSetConfirmation(confirmationDelegate, confirmation)
}

private fun rosterInspectorDismiss(state: HouseholdPageState, confirmationDelegate: MutableState<RowConfirmation?>) {
    // Dismissing clears both the confirmation and any row error, so the inspector returns to its
    // idle state.
    rosterInspectorSetConfirmation(confirmationDelegate, null)
    state.rowActionError = null
}

private fun rosterInspectorNameTaken(nameTakenDelegate: MutableState<String?>, name: String?) {
    rosterInspectorSetNameTaken(nameTakenDelegate, name)
}

/** Draws the top rule and, unless the owner is alone, the divider at the roster column's edge. */
private fun rosterInspectorDrawBorder(stroke: Dp, colors: MacPalette, roster: Roster, column: Dp, drawScope: DrawScope) {
        // Dp values are converted with the draw scope's density, so stroke width and divider
        // position follow the display scale.
        val strokePx = with(drawScope) { stroke.toPx() }
        // Full-width top rule.
        drawScope.drawLine(colors.cardBorder, Offset(0f, 0f), Offset(drawScope.size.width, 0f), strokePx)
        // With the owner alone, only the top rule is drawn and the column divider is left out.
        if (!roster.isOwnerAlone) {
            // Full-height divider at the column width.
            val dx = with(drawScope) { column.toPx() }
            drawScope.drawLine(colors.cardBorder, Offset(dx, 0f), Offset(dx, drawScope.size.height), strokePx)
        }
}

private fun rosterInspectorSelect(selection: HouseholdSelection, rosterSelection: RosterSelection) {
    selection.selection = rosterSelection
}

private fun rosterColumnDescription(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Household members"
}

/** Labels each row with its accessibility label. */
private fun rosterRowDescription(label: String, semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = label
}

/** Persists [icon] as the own icon for [householdId]. */
private fun paneHeaderSetIcon(pane: PaneContext, householdId: String, icon: String) {
        pane.state.setOwnIcon(householdId, icon)
}

// Content of the display-name pane row: an editable field that saves on commit.
@Composable
@Suppress("LongParameterList")
private fun displayNameRowContent(draftDelegate: MutableState<String>, placeholder: String, known: String, pane: PaneContext, member: Member, paneRow: RowScope) {
    val draft = displayNameRowDraft(draftDelegate)
    val onDraft: (String) -> Unit = { displayNameRowSetDraft(draftDelegate, it) }
    // The lambda reads the draft from the delegate when the save runs. It does not use the `draft`
    // captured at composition, so the latest typed text is saved.
    val onSave: () -> Unit = { displayNameRowSave(known, pane, member, draftDelegate) }
    HouseholdTextField(draft, onDraft, placeholder, "Display name", Modifier.width(HouseholdTokens.fieldCompact), onSave)
}

// The lambda bodies and small composables behind the owner and member panes.
@Composable
private fun OwnerRowBadge(isMe: Boolean, member: Member) {
    // The You chip needs both the viewer's own row and a non-blank name, while the Owner chip
    // always shows.
    if (isMe && !member.name.isNullOrBlank()) HouseholdChip(ChipKind.You)
    HouseholdChip(ChipKind.Owner, HouseholdGlyphs.crown)
}

@Composable
private fun RowScope.OwnerRowValue(pane: PaneContext, member: Member) {
    ValueText(itemsValue(pane.items(member)))
}

@Composable
private fun RowScope.OwnerSummaryRow(householdItems: Int, people: Int) {
    // An empty household shows "None yet" instead of a zero count with a people total.
    ValueText(
        if (householdItems == 0)
            "None yet"
        else
            "${itemsPhrase(householdItems)} from $people people",
    )
}

private fun HouseholdCapability(standingDelegate: State<HouseholdStanding?>, cap: TierCapability): Boolean =
    memberPaneStanding(standingDelegate).allows(cap)

@Composable
private fun HouseholdAccountBadge(isSameAccount: Boolean) {
    if (isSameAccount) HouseholdChip(ChipKind.SameAccount)
}

/**
 * Max-age picker. -1 stands for "no limit" and is stored as `null`.
 */
@Composable
private fun RowScope.MemberMaxAgeControl(member: Member, state: HouseholdPageState) {
    // Null maps to -1 so "no limit" has a selectable value, and choosing -1 writes null back, so
    // -1 itself is never stored.
    OrgoOptionPicker(
        options = AgeRatings.memberOptions,
        selected = member.maxAge ?: -1,
        onSelect = { value -> state.setMaxAge(member, value.takeIf { it != -1 }) },
    )
}

/**
 * Request-limit picker, offering the options for the member's current limit.
 * -1 stands for "unlimited" and is stored as `null`.
 */
@Composable
private fun RowScope.MemberRequestLimitControl(member: Member, state: HouseholdPageState) {
    val options = RequestLimits.options(member.requestLimit)
    // As with max age, -1 and null convert in both directions.
    OrgoOptionPicker(
        options = options,
        selected = member.requestLimit ?: -1,
        onSelect = { value -> state.setRequestLimit(member, value.takeIf { it != -1 }) },
    )
}

@Composable
private fun RowScope.MemberRowValue(pane: PaneContext, member: Member) {
    ValueText(itemsValue(pane.items(member)))
}

/** Reports a failed row action under its title. */
private fun reportRowActionFailure(state: HouseholdPageState, title: String, message: String) {
    // Each failure replaces the previous message, for example "Remove Member failed: <message>".
    state.rowActionError = "$title failed: $message"
}

@Composable
private fun TransferOwnershipAction(pane: PaneContext, member: Member) {
    // This only opens a confirmation keyed by user id. Nothing changes until it is confirmed.
    QuietPaneButton("Transfer Ownership", { pane.ask(RowConfirmation.Transfer(member.userId)) })
}

@Composable
private fun RemoveMemberAction(pane: PaneContext, member: Member) {
    QuietPaneButton("Remove Member", { pane.ask(RowConfirmation.Remove(member.userId)) }, destructive = true)
}

@Composable
private fun MemberActions(
    isSameAccount: Boolean,
    name: String,
    pane: PaneContext,
    member: Member,
) {
    // Transfer is offered only when the row is not the same account, so nobody can transfer
    // ownership to themselves. Remove is always shown.
    if (!isSameAccount) {
        HelpTooltip("Transfer household ownership to $name") {
            TransferOwnershipAction(pane, member)
        }
    }
    HelpTooltip("Remove $name from household") {
        RemoveMemberAction(pane, member)
    }
}

@Composable
private fun InviteCodeText(invite: PendingInvite) {
    Text(
        invite.code,
        color = Mac.colors.ink(),
        style = MacType.mono,
    )
}

@Composable
private fun RowScope.InviteCodeSelection(invite: PendingInvite) {
    // This lets the code be selected and copied by hand, separately from the copy buttons.
    SelectionContainer {
        InviteCodeText(invite)
    }
}

private fun reportRowError(pane: PaneContext, title: String, error: String) {
    // Each call replaces any earlier row error, so only the latest one is shown, e.g. "Revoke
    // failed: timeout".
    pane.state.rowActionError = "$title failed: $error"
}

@Composable
private fun CopyInviteButton(invite: PendingInvite, copied: MutableState<Boolean>) {
    // The click handler is kept across recompositions and rebuilt only when the invite or flag
    // state object changes.
    QuietPaneButton(
        if (copied.value) "Copied" else "Copy Link",
        onClick = remember(invite, copied) {
            {
                HouseholdPageState.copyToClipboard(AddMemberCopy.inviteLink(invite.code))
                copied.value = true
            }
        },
    )
}

@Composable
private fun ShareInviteButton(invite: PendingInvite, shared: MutableState<Boolean>) {
    // This writes the share message to the clipboard rather than sharing it, so its done label
    // also reads "Copied".
    QuietPaneButton(
        if (shared.value) "Copied" else "Share",
        onClick = remember(invite, shared) {
            {
                HouseholdPageState.copyToClipboard(AddMemberCopy.shareMessage(invite.code))
                shared.value = true
            }
        },
    )
}

@Composable
private fun RevokeInviteButton(pane: PaneContext, invite: PendingInvite) {
    // Revoke does not act right away. It asks the pane to confirm, keyed by the invite id, before
    // anything is sent.
    QuietPaneButton(
        "Revoke Invite",
        onClick = remember(pane, invite) {
            { pane.ask(RowConfirmation.Revoke(invite.id)) }
        },
        true,
    )
}

@Composable
private fun InviteActions(
    invite: PendingInvite,
    copied: MutableState<Boolean>,
    shared: MutableState<Boolean>,
    pane: PaneContext,
) {
    HelpTooltip("Copy invite link") {
        CopyInviteButton(invite, copied)
    }
    HelpTooltip("Share invite link") {
        ShareInviteButton(invite, shared)
    }
    HelpTooltip("Revoke invite") {
        RevokeInviteButton(pane, invite)
    }
}

/**
 * Screen readers announce this as "Confirm " plus the title.
 */
private fun Modifier.confirmDescription(title: String): Modifier =
    semantics {
        contentDescription = "Confirm $title"
    }
