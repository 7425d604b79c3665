package ai.zallavel.desktop.household

import ai.zallavel.core.household.AgeRatings
import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.household.allows
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.plan.PlanStatePreview
import ai.zallavel.desktop.plan.SeatPack
import ai.zallavel.desktop.plan.pushManagePlan
import ai.zallavel.desktop.requests.HelpTooltip
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.settings.OrgoSwitch
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.shell.ShellPreview
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

const val HOUSEHOLD_TITLE = "Household"

private const val MEMBERS_TITLE = "Members & Invites"

private const val LOADING_NOTE = "Loading your household."

private const val RATING_DEFAULT_NOTE =
    "Applies to every member without a limit of their own. To give one member a different limit, select them above."

private const val SERVER_SYNC_NOTE =
    "Items imported from Radarr and Sonarr sync through the cloud, so they show up on all your devices. Household members with an accepted invite see them in their requests too."

/**
 * Pushes the Household page onto the settings pane, sharing one selection for the page's lifetime.
 */
fun SettingsPaneNavigator.pushHousehold(model: HouseholdModel) {
    // Created outside composition, so the content lambda keeps the same selection for as long as
    // this page stays pushed, even if its content leaves composition and returns.
    val selection = HouseholdSelection()
    push(
        SettingsPage(
            HOUSEHOLD_TITLE,
            content = { HouseholdPage(model, this, selection) },
        ),
    )
}

/** Household page with a selection remembered across recompositions. */
@Composable
fun HouseholdPage(
    model: HouseholdModel,
    navigator: SettingsPaneNavigator,
) {
    // This selection lasts only while this call stays in composition; leaving and re-entering
    // starts a fresh one.
    val selection = remember { HouseholdSelection() }

    HouseholdPage(model = model, navigator = navigator, selection = selection)
}

/**
 * The Household settings page. An owner manages members, invites and member defaults; a member
 * sees their identity card and may leave the household. State and actions come from
 * [HouseholdPageState].
 */
@Composable
fun HouseholdPage(
    model: HouseholdModel,
    navigator: SettingsPaneNavigator,
    selection: HouseholdSelection,
) {
    val scope = rememberCoroutineScope()
    // Page state is rebuilt only for a new model. Its coroutines run in the composition's scope
    // and are cancelled with it.
    val state = remember(model) { HouseholdPageState(model, scope) }
    val accountState by model.accountState.collectAsState()
    val standing by model.standing.collectAsState()
    // The signed-in account's household, keying the LaunchedEffect and choosing the render branch.
    val household = accountState.household
    // Watch for a removal from the household and surface a notice.
    val removedNotice by model.removalWatch.removedNotice.collectAsState()

    // The model knows while the page is shown (its heartbeat reads the plan more often then).
    DisposableEffect(model) { HouseholdPageOnDispose(model) }
    // Load on entry to the page, then refetch whenever a remote change bumps the beat.
    LaunchedEffect(household?.householdId) {
        // This reads the latest account value at launch instead of the `household` captured at
        // composition.
        state.refresh(model.accountState.value.household)
        // The first beat is skipped because the full refresh above already covers the load on
        // entry. The effect restarts only when the household id changes, so each later beat
        // re-reads the current household rather than using the captured one.
        model.beats
            .drop(1)
            .collect(HouseholdRefresher(state, model))
    }

    val pushPlan: () -> Unit = remember(navigator, model) { { pushManagePlan(navigator, model, Tier.Household) } }
    // `selection` is a key because the invite callback closes over it. A stale selection would
    // route the new invite wrongly.
    val addMember: () -> Unit = remember(navigator, model, state, selection) {
        {
            navigator.pushAddMember(
                model,
                state.actions,
                state.mediaServer,
                state.plex,
            ) { selectInvite(selection, it) }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        if (removedNotice != null) RemovedCard(model.removalWatch::dismissNotice)
        if (household == null) {
            SettingsCard { PaneHint(LOADING_NOTE) }
        } else if (model.isHouseholdOwner) {
            MembersAndInvitesCard(state, household, selection, pushPlan, addMember)
            // Owner-only member age-rating defaults, gated on the MemberAgeRatings capability.
            MemberDefaultsCard(state, standing.allows(TierCapability.MemberAgeRatings), pushPlan)
        } else {
            IdentityCard(state, household)
            // Demo mode and the staged previews also show the leave affordance.
            val demoMode = DesktopGraph.settingsStore.isDemoMode
            val flowPreview = PlanStatePreview.current != null || ShellPreview.isStaged
            if (showsLeaveHousehold(
                    standing,
                    demoMode,
                    flowPreview,
                )
            ) {
                // This is null when there is no standing or entitlement, so the card must accept a
                // missing owner name.
                val owner = standing?.entitlement?.householdOwnerName
                LeaveHouseholdCard(owner, model.leave.present)
            }
        }

        ServerSyncCard()

        // A page-level error, shown in the error color with the callout style.
        state.pageError?.let {
            Text(
                it,
                color = Mac.colors.errorText,
                style = MacType.callout,
            )
        }
    }
}

/** The notice that this account was removed from its household, until it is dismissed. */
@Composable
internal fun RemovedCard(dismiss: () -> Unit) {
    SettingsCard { RemovedCardContent(dismiss, Mac.colors) }
}

/** The note that imported items sync through the cloud to every device and member. */
@Composable
internal fun ServerSyncCard() {
    SettingsCard { PaneHint(SERVER_SYNC_NOTE) }
}

@Composable
private fun SettingsRow(label: String, onClick: (() -> Unit)? = null, control: @Composable () -> Unit) {
    // Rows without an onClick are not clickable at all
    val clickable = if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier
    // Clickable is applied after the width and minimum height, so the whole row is the tap target
    // and it is never shorter than HouseholdTokens.control.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = HouseholdTokens.control).then(clickable),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = { 
            Text(text = label, style = MacType.callout, color = Mac.colors.secondaryText, modifier = Modifier.weight(1.0f))
            control()
        }
    )
}

/**
 * The library name comes from the server passed in, so the note names whichever library is active.
 */
fun reGrabNote(active: ActiveMediaServer): String = "Members can search for a different release of something already in ${active.libraryName}. You get a notification when one of them does."

/**
 * Active-household identity card with the user's display name, plus a plain
 * hint that names show on added items. Renders nothing without a household id.
 */
@Composable
internal fun IdentityCard(state: HouseholdPageState, household: HouseholdInfo) {
    val colors = Mac.colors
    // Returning before the remember calls means the edit state below is dropped whenever there is
    // no household id, and starts fresh once one appears.
    val householdId = household.householdId ?: return
    val myName = household.myName ?: ""
    // These remember calls take no key, so the edit state carries over if a different household is
    // passed in at the same position.
    val editing = remember { mutableStateOf(false) }
    val edited = remember { mutableStateOf("") }
    // Null means no name-conflict message; any text here is shown only while editing.
    val nameTaken = remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        SettingsCard {
            identityCardContent(state, household, householdId, myName, colors, editing, edited, nameTaken)
        }
        Text(
            text = "Your display name shows on items you add so household members know who picked what.",
            style = MacType.callout,
            color = colors.tertiaryText,
            modifier = Modifier.padding(horizontal = MacTokens.Spacing.xs),
        )
    }
}

/** A clickable icon with an accessibility content description. */
@Composable
private fun IconAction(
    icon: ImageVector,
    tint: Color,
    label: String,
    onClick: () -> Unit,
) {
    // The content description lives on the clickable box semantics, not the inner icon.
    Box(
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label; role = Role.Button },
    ) {
        MacGlyph(icon, MacTokens.IconSize.mdPlus, tint)
    }
}

@Composable
fun NameTakenNote(text: String) = ErrorLine(text, modifier = Modifier.padding(vertical = MacTokens.Spacing.xs))

/** One warning-tinted error line: the shared glyph + semantic error color. */
@Composable
fun ErrorLine(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = Mac.colors
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), verticalAlignment = Alignment.Top) {
        MacGlyph(glyph = MacGlyphs.exclamationTriangleFill, size = MacTokens.IconSize.sm, tint = colors.errorText)
        Text(text = text, style = MacType.callout, color = colors.errorText)
    }
}

fun nameTakenCopy(name: String): String = "\"$name\" is already in use by another household member. Please choose a different name."

/**
 * The Members & Invites card; renders nothing until the household standing is known.
 */
@Composable
internal fun MembersAndInvitesCard(
    state: HouseholdPageState,
    household: HouseholdInfo,
    selection: HouseholdSelection,
    openPlans: () -> Unit,
    addMember: () -> Unit,
) {
    val standing by state.model.standing.collectAsState()
    // Until standing is known the card emits nothing.
    val current = standing ?: return
    // Without invite rights the household has no plan seats to hand out.
    val planlessSeats = !current.canCreateInvite
    // Counts only other members, e.g. 2 others, 1 live invite and 4 seats give "2 of 4 seats in
    // use, 1 pending".
    val used = household.otherMembers.size
    val pending = household.liveInvites.size
    val total = current.totalMemberSeats
    // Full means exactly zero open seats; only then are the at-capacity seat line and the hidden
    // "Add member" link used.
    val atCapacity = current.openMemberSeats == 0
    val colors = Mac.colors
    SettingsCard {
        MembersAndInvitesCardContent(
            planlessSeats, state, household, selection, current, total, openPlans, addMember, used, pending,
            atCapacity, colors,
        )
    }
}

@Composable
private fun PlanlessSeatsRow(summary: String, openPlans: () -> Unit) {
    // Passes true where the invite branch passes atCapacity, so a planless household always gets
    // the full-capacity form of the seat line.
    PlanlessSeatsContent(openPlans, seatLine(true, summary), Mac.colors)
}

@Composable
private fun MembersHeader() {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MacTokens.Button.compactHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-width column keeps the title at the same offset whatever the glyph's own width.
        Box(
            modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
            contentAlignment = Alignment.CenterStart,
        ) {
            MacGlyph(
                MacGlyphs.person2Fill,
                size = MacTokens.IconSize.base,
                tint = colors.primaryText,
            )
        }
        Spacer(Modifier.width(MacTokens.Spacing.sm))
        Text(
            "Members & Invites",
            color = colors.primaryText,
            style = MacType.cardTitle,
            modifier = Modifier.semantics {
                // The spoken label replaces the visible text for screen readers and says "and"
                // instead of the ampersand.
                contentDescription = "Members and invites."
                // Marks the title as a heading so assistive navigation can jump to this section.
                heading()
            },
        )
    }
}

/** Seat line: the upgrade hint when there are no seats, otherwise the given summary. */
fun seatLine(noSeats: Boolean, summary: String): String =
    if (noSeats) "Inviting members comes with the Household plan." else summary

/* ------------------------------ Capacity meter ------------------------------ */

@Composable
private fun CapacityMeter(used: Int, pending: Int, total: Int, atCapacity: Boolean) {
    val colors = Mac.colors
    // The at-capacity wording omits the pending count.
    val description = if (atCapacity) {
        "Household at capacity: $used of $total seats used"
    } else {
        "Household capacity: $used of $total seats used, $pending invited"
    }
    // The clip comes before the background so the track colour is confined to the pill shape;
    // swapping them would paint a square track behind a clipped outline.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(HouseholdTokens.meterHeight)
            .clip(CircleShape)
            .background(HouseholdTokens.meterTrack(colors.isLight))
            .semantics { contentDescription = description },
    ) {
        // Inside BoxWithConstraints, this is the BoxWithConstraintsScope, passed on so the helper
        // runs with the measured constraints.
        val scope = this
        capacityMeterContent(used, pending, total, atCapacity, colors, scope)
    }
}

/** The meter's segments on its track: seats in use, then pending invites. */
@Composable
private fun capacityMeterContent(
    used: Int,
    pending: Int,
    total: Int,
    atCapacity: Boolean,
    colors: MacPalette,
    scope: BoxWithConstraintsScope,
) {
    // Splits the measured track width into the used and pending segments.
    val (usedWidth, pendingWidth) = HouseholdTokensSupport.meterWidths(scope.maxWidth, used, pending, total)
    Row(
        modifier = Modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(usedWidth)
                .fillMaxHeight()
                .background(if (atCapacity) colors.iconWarning else colors.ink()),
        )
        // Drawn after the used segment in a start-arranged Row, so pending begins where used
        // ends.
        Box(
            modifier = Modifier
                .width(pendingWidth)
                .fillMaxHeight()
                .background(colors.wash(0.45f)),
        )
    }
}

// Seat-pack section of the household page: headline, one card per seat pack and any error message.
@Composable
private fun SeatPacksBlock(state: HouseholdPageState, totalSeats: Int, people: Int) {
    val c = Mac.colors
    val scope = rememberCoroutineScope()
    // Held across recompositions; null means no error is shown. All pack cards share this one
    // message.
    val message = remember { mutableStateOf<String?>(null) }
    val shape = RoundedCornerShape(MacTokens.Corner.md)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape).background(HouseholdTokens.panelInset(c.isLight))
            .border(MacTokens.Border.base, c.cardBorder, shape).padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        Text(
            text = seatPacksHeadline(people, totalSeats),
            style = MacType.calloutSemibold,
            color = c.ink(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // One card per seat pack, in the order the entries are declared. Each card takes
            // weight 1f, so all cards get equal width however many packs exist.
            for (pack in SeatPack.entries) {
                val packShape = RoundedCornerShape(MacTokens.Corner.base)
                Column(
                    modifier = Modifier.weight(1f).clip(packShape)
                        .background(c.wash(0.10f))
                        .border(MacTokens.Border.base, c.wash(0.22f), packShape)
                        .clickable(role = Role.Button) {
                            // Runs in the composition's scope, which is cancelled when this block
                            // leaves composition, so a pending purchase call does not outlive the
                            // page.
                            scope.launch {
                                // A checkout that opened clears any earlier message, so a
                                // successful start hides the last failure; each click replaces
                                // the previous message.
                                buySeatPack(state, pack, message)
                            }
                        }
                        .semantics {
                            // Screen readers announce the card by pack name as a button.
                            contentDescription = pack.displayName
                        }
                        .padding(horizontal = MacTokens.Spacing.xsPlus, vertical = MacTokens.Spacing.smPlus),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = pack.displayName,
                        style = MacType.callout.copy(fontWeight = MacType.bodyBold.fontWeight),
                        color = c.ink(),
                    )
                    Text(
                        text = pack.priceLabel,
                        style = MacType.subheadline,
                        color = c.ink(),
                    )
                    Text(
                        text = pack.perSlotLabel,
                        style = MacType.subheadline,
                        color = c.ink(0.8f),
                    )
                }
            }
        }
        Text(
            text = "Each pack adds users for good.",
            style = MacType.subheadline,
            color = c.ink(0.8f),
        )
        // Shown only after a failed checkout start.
        message.value?.let {
            Text(text = it, style = MacType.callout, color = c.errorText)
        }
    }
}

/**
 * Three cases: 7 people with 5 seats reads "7 people, 5 users included"; 5 with 5 reads "All 5
 * users are in"; fewer people than seats asks whether more than 5 are needed.
 */
fun seatPacksHeadline(people: Int, totalSeats: Int): String =
    when {
        people > totalSeats -> "$people people, $totalSeats users included. Add more whenever you like."
        people == totalSeats -> "All $totalSeats users are in. Add more whenever you like."
        else -> "Need more than $totalSeats users? Add them whenever you like."
    }

/**
 * Saves the identity card's edited name. A blank edit just closes the editor;
 * a name already used by another member shows an inline error and keeps the
 * editor open; otherwise the editor closes and the name is saved if it changed.
 */
internal fun identityCardSave(
    state: HouseholdPageState,
    household: HouseholdInfo,
    myName: String,
    editName: MutableState<String>,
    editingName: MutableState<Boolean>,
    nameError: MutableState<String?>,
    householdId: String,
) {
    // Trimming makes a whitespace-only edit count as blank and keeps surrounding spaces out of the
    // taken-name check and the save.
    val name = editName.value.trim()
    if (name.isEmpty()) {
        editingName.value = false

        return
    }

    if (household.isNameTaken(name, household.userId)) {
        // editingName is left unchanged here, so the editor stays open showing the error.
        nameError.value = nameTakenCopy(name)

        return
    }

    nameError.value = null
    editingName.value = false
    // The comparison uses the trimmed text, so an edit of "  Sam " when myName is "Sam" closes the
    // editor without calling saveOwnName.
    if (name != myName) {
        state.saveOwnName(householdId, name)
    }
}

/** Marks the household page as shown while it is in the composition. */
private fun DisposableEffectScope.HouseholdPageOnDispose(model: HouseholdModel): DisposableEffectResult {
    model.householdPageShown(true)
    // The flag is cleared when the page leaves the composition.
    return onDispose {
        model.householdPageShown(false)
    }
}

@Composable
internal fun PushHouseholdContent(
    model: HouseholdModel,
    navigator: SettingsPaneNavigator,
    selection: HouseholdSelection,
) {
    HouseholdPage(model, navigator, selection)
}

private fun selectInvite(
    selection: HouseholdSelection,
    invite: PendingInvite?,
) {
    // A null invite leaves the current selection as it was.
    if (invite != null) {
        selection.selection = RosterSelection.Invite(invite.id)
    }
}

/**
 * Content of the card telling the user they were removed from the household,
 * with a button to dismiss it.
 */
@Composable
private fun ColumnScope.RemovedCardContent(onDismiss: () -> Unit, palette: MacPalette) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), horizontalAlignment = Alignment.Start) {
            Text("You have been removed from the ZallaVel household.", color = palette.ink(), style = MacType.calloutMedium)
            PaneHint(
                "Your watchlist is kept. Ask the owner for a new invite to rejoin.",
            )
        }
        QuietPaneButton("Dismiss", onDismiss)
    }
}

@Composable
internal fun MemberDefaultsCard(
    state: HouseholdPageState,
    includesRatings: Boolean,
    openPlans: () -> Unit,
) {
    SettingsCard(title = "Member defaults") {
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            if (includesRatings) {
                SettingsRow(label = "Content rating") {
                    // remember(state) keeps one bound callback across recompositions and rebuilds
                    // it only when state changes.
                    OrgoOptionPicker(
                        options = AgeRatings.tiers,
                        selected = state.householdMaxAge,
                        onSelect = remember(state) { state::setMemberDefaultMaxAge },
                    )
                }
                PaneHint(RATING_DEFAULT_NOTE)
            } else {
                // Without ratings, the row offers plans instead of a picker; openPlans is passed
                // only to the row.
                SettingsRow(
                    label = "Content rating",
                    onClick = openPlans,
                    control = { GateValue(capability = TierCapability.MemberAgeRatings) },
                )
            }
            // Divider between the rating and the re-grab permission.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(MacTokens.Border.thin)
                    .background(Mac.colors.cardBorder),
            )
            SettingsRow(label = "Allow members to re-grab releases") {
                OrgoSwitch(
                    checked = state.reGrabAllowed,
                    onCheckedChange = remember(state) { state::saveReGrabAllowed },
                    contentDescription = "Allow members to re-grab releases",
                )
            }
            // The note depends on the configured media server.
            PaneHint(reGrabNote(state.mediaServer))
        }
    }
}

/**
 * Binds householdId up front so the icon picker supplies only the chosen icon.
 */
private fun identityCardOwnIconChanged(state: HouseholdPageState, householdId: String) =
    { icon: String -> state.setOwnIcon(householdId, icon) }

private fun identityCardNameEdited(edited: MutableState<String>) =
    { text: String -> edited.value = text }

/**
 * Seeds the field with the current name and clears any earlier name-taken message before the
 * editor opens, so a reopened editor never shows stale text or a stale error.
 */
private fun identityCardEditStarted(
    myName: String,
    edited: MutableState<String>,
    nameTaken: MutableState<String?>,
    editing: MutableState<Boolean>,
): () -> Unit = {
    edited.value = myName
    nameTaken.value = null
    editing.value = true
}

// Body of the identity card: the avatar picker, the name field with its save and
// cancel actions while editing, the name-taken note, the read-only name, and the
// rename button.
@Composable
private fun ColumnScope.identityCardContent(
    state: HouseholdPageState,
    household: HouseholdInfo,
    householdId: String,
    myName: String,
    colors: MacPalette,
    editing: MutableState<Boolean>,
    edited: MutableState<String>,
    nameTaken: MutableState<String?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar picker.
        IconPickerAvatar(
            selected = state.extras[household.userId]?.icon ?: "person.fill",
            diameter = HouseholdTokens.avatarLarge,
            glyphSize = MacTokens.IconSize.lg,
            onPick = remember(state, householdId) { identityCardOwnIconChanged(state, householdId) },
        )
        // Weight 1 gives this column all the width the avatar leaves, which keeps the Rename
        // button at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            if (editing.value) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HouseholdTextField(
                        value = edited.value,
                        onValueChange = remember { identityCardNameEdited(edited) },
                        description = "Enter your name",
                        placeholder = "Enter your name",
                        modifier = Modifier.weight(1f),
                        onSubmit = remember(household, myName, state, householdId) {
                            // Only the four keys rebuild this action. The three state holders are
                            // passed as objects, so changing what they hold does not recreate it.
                            { identityCardSave(state, household, myName, edited, editing, nameTaken, householdId) }
                        },
                    )
                    IconAction(
                        icon = HubGlyphs.checkmarkCircleFill,
                        tint = colors.iconSuccess,
                        label = "Save name",
                        onClick = remember(household, myName, state, householdId) {
                            { identityCardSave(state, household, myName, edited, editing, nameTaken, householdId) }
                        },
                    )
                    // Cancel only leaves edit mode. It does not touch the edited text or nameTaken
                    // here.
                    IconAction(
                        icon = MacGlyphs.xmarkCircleFill,
                        tint = colors.tertiaryText,
                        label = "Cancel editing",
                        onClick = remember { { editing.value = false } },
                    )
                }
                // The name-taken note appears only in edit mode, below the field row.
                nameTaken.value?.let { hint -> NameTakenNote(hint) }
            } else {
                // An empty name shows "No name set" instead of a blank line.
                Text(
                    text = myName.ifEmpty { "No name set" },
                    color = colors.primaryText,
                    style = MacType.bodySemibold,
                )
            }
            Text(
                text = "Tap icon to personalize",
                color = colors.tertiaryText,
                style = MacType.callout,
            )
        }
        // Rename is hidden while editing, so it cannot restart an edit already in progress.
        if (!editing.value) {
            SolidButton(
                label = "Rename",
                onClick = remember(myName) { identityCardEditStarted(myName, edited, nameTaken, editing) },
                size = SolidButtonSize.Small,
            )
        }
    }
}

/** Uses the icon action's label as its accessibility description. */
private fun SemanticsPropertyReceiver.iconActionDescription(label: String) {
    // Accessibility services such as screen readers announce this text for the element, so the
    // label must read as a spoken name.
    contentDescription = label
}

@Composable
private fun AddMemberButton(addMember: () -> Unit) {
    SolidButton(
        label = "Add Member",
        onClick = addMember,
        kind = SolidButtonKind.Prominent,
        size = SolidButtonSize.Small,
        leading = HouseholdGlyphs.personBadgePlus,
    )
}

// Selects the roster member with the given id.
private fun selectMember(selection: HouseholdSelection, memberId: String) {
    // Assignment replaces any earlier selection; the id is stored as given, unchecked against the
    // roster.
    selection.selection = RosterSelection.Member(memberId)
}

/**
 * Must be called inside a Column. planlessSeats switches layouts: the header, Add user button and
 * capacity meter appear only when it is false.
 */
@Composable
private fun ColumnScope.MembersAndInvitesCardContent(
    planlessSeats: Boolean,
    state: HouseholdPageState,
    household: HouseholdInfo,
    selection: HouseholdSelection,
    current: HouseholdStanding,
    total: Int,
    openPlans: () -> Unit,
    addMember: () -> Unit,
    used: Int,
    pending: Int,
    atCapacity: Boolean,
    colors: MacPalette,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        if (!planlessSeats) MembersHeader()
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            if (planlessSeats) {
                // Without a plan the row only names the seats on hand and links to the plans.
                PlanlessSeatsRow(summary = current.seatSummary, openPlans = openPlans)
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Seat summary, with any purchased extra seats noted beside it.
                    Text(
                        current.seatSummary,
                        color = colors.ink(0.80f),
                        style = MacType.callout,
                    )
                    // Kept hidden at zero so "(0 added)" never appears.
                    if (current.purchasedMemberSeats > 0)
                        Text(
                            "(${current.purchasedMemberSeats} added)",
                            color = colors.ink(0.80f),
                            style = MacType.subheadline,
                        )
                    // The weighted spacer pushes the help tooltip and button to the trailing edge.
                    Spacer(Modifier.weight(1f))
                    // Only the tooltip text depends on atCapacity; the button stays enabled either
                    // way.
                    HelpTooltip(
                        if (atCapacity)
                            "Every user spot is taken: add users below"
                        else "Invite someone to your household",
                    ) {
                        Button(onClick = addMember) { Text("Add user") }
                    }
                }
                // Pending invites count toward the meter alongside used seats, measured against
                // total.
                CapacityMeter(used, pending, total, atCapacity)
            }
            // Seat packs are offered only when the tier includes invites and purchases are allowed.
            if (
                current.includes(TierCapability.HouseholdInvites)
                    && current.entitlement.purchaseUiAllowed
            ) SeatPacksBlock(state, total, used + pending)
        }
        // remember keyed on selection keeps the same lambda across recompositions, so the
        // checklist is not handed a new callback on every pass; it is rebuilt only when selection
        // changes.
        val onShelfAction = remember(selection) { { memberId: String -> selectMember(selection, memberId) } }
        MemberServerAccessChecklist(
            state = state,
            household = household,
            onSelect = onShelfAction,
        )
        RosterInspector(
            state = state,
            household = household,
            canCreateInvite = current.canCreateInvite,
            totalSeats = total,
            selection = selection,
            openPlans = openPlans,
            addMember = addMember,
        )
    }
}

/**
 * Members & Invites, collapsed onto one plans-opening row: the members header,
 * the seat summary line and a chevron. Tapping the row opens the plans.
 */
@Composable
private fun PlanlessSeatsContent(
    openPlans: () -> Unit,
    line: String,
    colors: MacPalette,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth().clickable(
                role = Role.Button,
                onClick = openPlans,
            ).semantics {
                // The whole row acts as one button, so its spoken label repeats the seat summary
                // and says where a tap leads.
                contentDescription = "Members & Invites, $line. Opens your plans"
            },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width the chevron leaves, which keeps the chevron
        // at the trailing edge even when the line is short.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            MembersHeader()
            Text(
                text = line,
                color = colors.ink(0.8f),
                style = MacType.callout,
            )
        }
        // The chevron marks the row as navigation, but a tap anywhere on the row opens the plans.
        MacGlyph(MacGlyphs.chevronRight, MacTokens.IconSize.sm, colors.tertiaryText)
    }
}
