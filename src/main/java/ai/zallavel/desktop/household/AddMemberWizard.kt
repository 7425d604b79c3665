package ai.zallavel.desktop.household

import ai.zallavel.core.household.AddMemberCopy
import ai.zallavel.core.household.HouseholdActions
import ai.zallavel.core.household.PlexInviter
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.LocalMacPalette
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val ADD_MEMBER_TITLE = "Add Member"

/**
 * Push the multi-step add-member pane ([ADD_MEMBER_TITLE]) onto the settings sidebar stack. The
 * [onFinish] callback fires with the [PendingInvite] (or null if the user cancelled) after pop.
 */
fun SettingsPaneNavigator.pushAddMember(
    model: HouseholdModel,
    actions: HouseholdActions,
    mediaServer: ActiveMediaServer,
    plex: PlexInviter,
    onFinish: (PendingInvite?) -> Unit,
) {
    // Guards against finishing the wizard more than once.
    var finished = false
    // Each push gets its own finished flag, shared by every recomposition of this page.
    push(
        SettingsPage(title = ADD_MEMBER_TITLE) {
            AddMemberWizard(
                model = model,
                actions = actions,
                mediaServer = mediaServer,
                plex = plex,
                onFinish = { invite ->
                    if (!finished) {
                        // Set before pop() so a second call, such as the done-step timer after a
                        // Done click, is ignored and onFinish runs at most once.
                        finished = true
                        pop()
                        onFinish(invite)
                    }
                },
            )
        },
    )
}

@Composable
private fun AddMemberWizard(
    model: HouseholdModel,
    actions: HouseholdActions,
    mediaServer: ActiveMediaServer,
    plex: PlexInviter,
    onFinish: (PendingInvite?) -> Unit,
) {
    // Remembered without keys, so new model, actions, plex or mediaServer arguments do not rebuild
    // the state mid-wizard.
    val wizard = remember { AddMemberWizardState(model, actions, plex, mediaServer) }
    val scope = rememberCoroutineScope()
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // On the done step, close at once while the window is unfocused; otherwise close after two
    // minutes.
    LaunchedEffect(wizard.isOnDoneStep, windowFocused) {
        if (!wizard.isOnDoneStep) return@LaunchedEffect
        if (!windowFocused) {
            // Backgrounded — close immediately.
            onFinish(wizard.createdInvite)
            return@LaunchedEffect
        }
        // 120_000 ms is two minutes. A focus change restarts this effect: losing focus closes at
        // once, and regaining it starts the full delay again.
        delay(120_000)
        onFinish(wizard.createdInvite)
    }

    // Anchor the wizard at the top of the pane; the page Box uses Alignment.TopStart so each
    // step starts at the same offset.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.widthIn(max = MacTokens.Modal.mediumWidth).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ProgressDots(
                current = wizard.currentPage,
                total = wizard.totalPages,
                modifier = Modifier.padding(top = MacTokens.Spacing.xl),
            )
            Box(
                modifier = Modifier.padding(top = MacTokens.Spacing.xl),
                contentAlignment = Alignment.TopStart,
            ) {
                // The first matching branch wins, and any page not matched shows DoneStep.
                when {
                    wizard.currentPage == 0 -> NameStep(wizard)
                    // Plex is checked before Jellyfin, so when both are available the server page
                    // shows the Plex email step.
                    wizard.currentPage == wizard.serverPageIndex && wizard.plexAvailable -> PlexEmailStep(wizard)
                    wizard.currentPage == wizard.serverPageIndex && wizard.jellyfinActive -> JellyfinStep(wizard)
                    wizard.currentPage == wizard.confirmPageIndex -> ConfirmationStep(wizard)
                    else -> DoneStep(wizard)
                }
            }
            BottomButtons(
                wizard = wizard,
                onCancel = { onFinish(null) },
                onDone = { onFinish(wizard.createdInvite) },
                onAdd = { scope.launch { wizard.addMember() } },
                modifier = Modifier.padding(top = MacTokens.Spacing.xl),
            )
        }
    }
}

// A row of dots, one per step; the dot at the current step is drawn in full ink.
@Composable
private fun ProgressDots(current: Int, total: Int, modifier: Modifier) {
    val colors = Mac.colors
    // The dots carry no semantics of their own, so this row-level description stands for all of
    // them.
    Row(
        modifier = modifier.semantics { progressDotsDescription(current, total, this) },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Current is zero-based: index runs 0 until total, so current 2 of 4 fills the third dot.
        // A current outside that range fills none, and a total of zero or less draws nothing.
        repeat(total) { index ->
            val fill: Color = if (index == current) colors.ink()
            else colors.secondaryText.copy(alpha = 0.5f)
            Box(
                modifier = Modifier.size(HouseholdTokens.dot).clip(CircleShape).background(fill),
            )
        }
    }
}

// Lays out one wizard step: an icon, a title, an optional body with a bold run, and slot content.
@Composable
private fun StepColumn(
    icon: ImageVector,
    tint: Color,
    title: String,
    body: String?,
    bold: String? = null,
    content: @Composable () -> Unit,
) {
    val c = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(HouseholdTokens.stepIcon)
                .clip(RoundedCornerShape(MacTokens.Corner.xl))
                .background(tint.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(icon, MacTokens.IconSize.display, tint)
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = c.primaryText,
                style = MacType.title1Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            // A null body omits the whole body Text, and any bold value is then ignored.
            if (body != null) {
                val annotated = buildAnnotatedString {
                    append(body)
                    if (bold != null) {
                        // The last occurrence is bolded, so a word repeated in the body is bolded
                        // only at its final position. For example, body "Send an invite to Ana"
                        // with bold "Ana" styles 18 until 21, end exclusive.
                        val boldStart = body.lastIndexOf(bold)
                        // If the bold text is absent from the body, the body shows unstyled rather
                        // than failing.
                        if (boldStart >= 0) {
                            addStyle(
                                SpanStyle(fontWeight = FontWeight.Bold),
                                start = boldStart,
                                end = boldStart + bold.length,
                            )
                        }
                    }
                }
                Text(
                    text = annotated,
                    color = c.secondaryText,
                    style = MacType.body,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = HouseholdTokens.wizardColumnWide),
                )
            }
        }
        // Slot content goes last and gets the same xl gap as the icon and text.
        content()
    }
}

@Composable
private fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    // The width cap comes before fillMaxWidth, so the field fills narrow windows but stops at the
    // field width on wide ones.
    Column(
        modifier = Modifier
            .widthIn(max = HouseholdTokens.field)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        Text(
            text = label,
            color = Mac.colors.secondaryText,
            style = MacType.calloutMedium,
        )
        HouseholdTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            description = label,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** A short centered note under a step's content. */
@Composable
private fun CenteredNote(
    text: String,
    color: Color,
) {
    Text(
        text = text,
        color = color,
        style = MacType.callout,
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = HouseholdTokens.wizardColumn),
    )
}

/** A checkbox-style toggle row for the skippable steps. */
@Composable
private fun SkipChoice(
    checked: Boolean,
    label: String,
    onToggle: () -> Unit,
) {
    val c = Mac.colors
    // The whole row is the click target, so tapping either the glyph or the label fires onToggle.
    // The checkbox role tells accessibility services how to present it.
    Row(
        modifier =
            Modifier.clickable(
                role = Role.Checkbox,
                onClick = onToggle,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        // Checked shows a filled orange checkmark and unchecked an empty circle in tertiary text
        // colour, so the state is visible from both shape and colour.
        MacGlyph(
            glyph = if (checked) HubGlyphs.checkmarkCircleFill else HouseholdGlyphs.circle,
            size = MacTokens.IconSize.md,
            tint = if (checked) MacColors.systemOrange else c.tertiaryText,
        )
        Text(
            text = label,
            color = c.secondaryText,
            style = MacType.callout,
        )
    }
}

@Composable
private fun NameStep(wizard: AddMemberWizardState) {
    StepColumn(
        icon = HouseholdGlyphs.personBadgePlus,
        tint = MacColors.systemBlue,
        title = "Add a Household Member",
        body = "Give your new member a name. This shows on items they add to the watchlist.",
    ) {
        nameStepContent(wizard)
    }
}

@Composable
private fun PlexEmailStep(wizard: AddMemberWizardState) {
    val colors = Mac.colors
    StepColumn(
        icon = HouseholdGlyphs.playTv,
        tint = MacColors.systemOrange,
        title = "Share Your Plex Library",
        body = null,
    ) {
        plexEmailStepContent(wizard, colors)
    }
}

@Composable
private fun JellyfinStep(wizard: AddMemberWizardState) {
    val colors = Mac.colors
    StepColumn(
        icon = HouseholdGlyphs.playRectangleOnRectangle,
        tint = HouseholdTokens.signalPurple,
        title = "Their Jellyfin User",
        body = "ZallaVel creates their own Jellyfin user, with your libraries and nothing else. No password: they sign in to Swiftfin on their iPhone with Quick Connect, and your PC approves it.",
    ) {
        jellyfinStepContent(wizard, colors)
    }
}

private fun doneStepSetShared(shared: MutableState<Boolean>, value: Boolean) {
    shared.value = value
}

// Pops the pane and reports the invite only the first time the wizard finishes.
private fun pushAddMemberFinish(
    finished: Ref.BooleanRef,
    navigator: SettingsPaneNavigator,
    onFinish: (PendingInvite?) -> Unit,
    invite: PendingInvite?,
) {
    // The flag is set before pop and onFinish run, so a second finish, even one triggered from
    // inside those calls, does nothing.
    if (!finished.element) {
        finished.element = true
        navigator.pop(); onFinish(invite)
    }
}

@Composable
private fun pushAddMemberContent(
    model: HouseholdModel, actions: HouseholdActions, mediaServer: ActiveMediaServer, plex: PlexInviter,
    finished: Ref.BooleanRef,
    navigator: SettingsPaneNavigator,
    onFinish: (PendingInvite?) -> Unit,
) {
    // Finishing goes through pushAddMemberFinish so the shared flag guards every call.
    AddMemberWizard(
        model = model, actions = actions, mediaServer = mediaServer, plex = plex,
        onFinish = { invite -> pushAddMemberFinish(finished, navigator, onFinish, invite) },
    )
}

private fun progressDotsDescription(current: Int, total: Int, receiver: SemanticsPropertyReceiver) {
    // current is zero-based, so current 0 with total 3 reads "Step 1 of 3".
    receiver.contentDescription = "Step ${current + 1} of $total"
}

private fun stepColumnHeading(receiver: SemanticsPropertyReceiver) {
    // Marks this column's title as a heading for accessibility services.
    receiver.heading()
}

@Composable
private fun nameStepContent(wizard: AddMemberWizardState) {
    val name = wizard.memberName
    val colors = Mac.colors
    LabeledField("Display Name", name, { wizard.memberName = it }, "Enter a name")
    CenteredNote("You can change this anytime from the household settings.", colors.tertiaryText)
}

@Composable
private fun plexEmailStepContent(
    wizard: AddMemberWizardState,
    colors: ai.zallavel.desktop.theme.MacPalette,
) {
    // The email field and its note appear only while Plex linking is kept.
    if (!wizard.skipPlex) {
        LabeledField("Email Address", wizard.plexEmail, { wizard.plexEmail = it }, "name@example.com")
        CenteredNote(
            "They don't need an existing Plex account. Plex will email them an invite.",
            colors.tertiaryText,
        )
    }
    // Wording and colour both follow skipPlex, and orange marks the unlinked case.
    CenteredNote(
        if (wizard.skipPlex)
            "Not linked: removing them from your household later leaves their Plex " +
                "access alone. You can link their Plex account later from your household list."
        else
            "Linked: removing them from your household later removes their Plex access too.",
        if (wizard.skipPlex) colors.signalOrangeText else colors.tertiaryText,
    )
    SkipChoice(wizard.skipPlex, "Add without linking a Plex account", wizard::toggleSkipPlex)
}

@Composable
private fun jellyfinStepContent(
    wizard: AddMemberWizardState,
    colors: ai.zallavel.desktop.theme.MacPalette,
) {
    CenteredNote(
        if (wizard.giveJellyfin)
            "Linked: removing them from your household later disables their Jellyfin user."
        else
            "No Jellyfin user: they can use ZallaVel but not watch in Jellyfin. " +
                "You can give them one later from your household list.",
        if (wizard.giveJellyfin) colors.tertiaryText else colors.signalOrangeText,
    )
    // The checkbox shows the inverse of giveJellyfin, so checking it means no Jellyfin user, and
    // any toggle flips giveJellyfin.
    SkipChoice(!wizard.giveJellyfin, "Add without a Jellyfin user") {
        wizard.giveJellyfin = !wizard.giveJellyfin
    }
}

/**
 * Final wizard step: a summary card with the member's name, the household invite and the
 * Jellyfin or Plex link status, followed by the submit error, if any.
 */
@Composable
private fun ConfirmationStep(wizard: AddMemberWizardState) {
    val colors = LocalMacPalette.current
    // Read once into a local so the null check below smart-casts it. A property of another object
    // would not smart-cast.
    val error = wizard.errorMessage

    SettingsCard(
        modifier = Modifier.widthIn(max = HouseholdTokens.wizardControl),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Shows the trimmed name rather than the raw input.
            SummaryRow(
                icon = HouseholdGlyphs.person,
                label = "Name",
                value = wizard.trimmedName,
            )
            SettingsRowDivider()
            SummaryRow(
                icon = MacGlyphs.envelope,
                label = "Household Invite",
                value = "Invite link will be generated",
            )
            SettingsRowDivider()
            // Only one media row is shown. Jellyfin wins when it is active, and Plex is never
            // summarised then. Among the Plex cases, an unavailable Plex outranks skipPlex, so a
            // skipped Plex on a device without it reads as unavailable.
            if (wizard.jellyfinActive) {
                SummaryRow(
                    icon = HouseholdGlyphs.playRectangleOnRectangle,
                    label = "Jellyfin",
                    value = if (wizard.giveJellyfin) "Their own user" else "Not linked",
                )
                // The orange text marks the unlinked case as a warning. The linked case uses the
                // muted tertiary colour.
                Text(
                    if (wizard.giveJellyfin) {
                        "Linked: removing them from your household later disables their Jellyfin user."
                    } else {
                        "No Jellyfin user: they can use ZallaVel but not watch in Jellyfin. You can give them one later from your household list."
                    },
                    style = MacType.callout,
                    color = if (wizard.giveJellyfin) colors.tertiaryText else colors.signalOrangeText,
                )
            } else if (!wizard.plexAvailable) {
                SummaryRow(
                    icon = HouseholdGlyphs.playTv,
                    label = "Plex Library",
                    value = "Not linked",
                )
                Text(
                    "Plex is not available on this device, so this member is not linked to a Plex account.",
                    style = MacType.callout,
                    color = colors.tertiaryText,
                )
            } else if (wizard.skipPlex) {
                SummaryRow(
                    icon = HouseholdGlyphs.playTv,
                    label = "Plex Library",
                    value = "Not linked",
                )
                Text(
                    "Not linked: removing them from your household later leaves their Plex access alone. " +
                        "You can link their Plex account later from your household list.",
                    style = MacType.callout,
                    color = colors.signalOrangeText,
                )
            } else {
                // Trimmed here so the summary shows the address without stray surrounding spaces.
                SummaryRow(
                    icon = HouseholdGlyphs.playTv,
                    label = "Plex Invite",
                    value = wizard.plexEmail.trim(),
                )
                Text(
                    "Linked: removing them from your household later removes their Plex access too.",
                    style = MacType.callout,
                    color = colors.tertiaryText,
                )
            }
        }
    }

    // Emitted after the card as a sibling, not inside it, so the error sits outside the summary in
    // the caller's layout.
    if (error != null) {
        Text(
            error,
            style = MacType.callout,
            color = colors.ink(),
            textAlign = TextAlign.Center,
        )
    }
}

// One labelled line of the confirmation summary: glyph on the left, label above value.
@Composable
private fun SummaryRow(icon: ImageVector, label: String, value: String) {
    val colors = Mac.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-size box centres glyphs of any intrinsic shape, so every row's text starts at
        // the same x offset.
        Box(
            modifier = Modifier.size(HouseholdTokens.glyph),
            contentAlignment = Alignment.Center,
        ) {
            MacGlyph(icon, MacTokens.IconSize.md, colors.accent)
        }
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text(label, color = colors.secondaryText, style = MacType.calloutMedium)
            Text(value, color = colors.primaryText, style = MacType.body)
        }
    }
}

// This file shows part of the household wizard's top-level composables: the done step's
// content for a newly created invite, including its Jellyfin note and Plex invite status.
// It uses these members, which are declared in other parts of the file:
//   fun CenteredNote(text: String, color: Color)
//   fun ColumnScope.DoneStepInviteCard(colors: MacPalette, invite: PendingInvite, sharedDelegate: MutableState<Boolean>, copiedDelegate: MutableState<Boolean>)
/**
 * Content of the Done step.
 *   - The created invite, shown in a settings card (only when an invite exists).
 *   - When Jellyfin access is granted: a centred note on connecting with Swiftfin.
 *   - When Plex is available and not skipped: a green check with the "invite sent" line,
 *     or the orange error text when the Plex invite failed.
 */
@Composable
private fun DoneStepContent(
    wizard: AddMemberWizardState,
    colors: MacPalette,
    sharedDelegate: MutableState<Boolean>,
    copiedDelegate: MutableState<Boolean>,
) {
    // With no invite, no card is drawn, and the step may show only the notes below.
    wizard.createdInvite?.let { invite ->
        SettingsCard(
            modifier = Modifier.widthIn(max = HouseholdTokens.wizardControl),
        ) {
            DoneStepInviteCard(colors, invite, sharedDelegate, copiedDelegate)
        }
    }

    // This note depends only on Jellyfin access and shows whether or not Plex is in use.
    if (wizard.grantsJellyfin) {
        CenteredNote(
            "Once they have joined: install Swiftfin on their iPhone, add your server, choose Quick Connect, and type the code it shows into ZallaVel under Settings > Jellyfin.",
            colors.secondaryText,
        )
    }

    // Skipping Plex hides both the success line and the error line.
    if (wizard.plexAvailable && !wizard.skipPlex) {
        // Read once into a local, so the null check and the Text below see the same value and the
        // check smart-casts it to String.
        val error = wizard.plexInviteError
        // An error outranks the sent flag, so if both are set only the orange row shows. With
        // neither set, no Plex line appears at all.
        if (wizard.plexInviteSent && error == null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(
                    HubGlyphs.checkmarkCircleFill,
                    MacTokens.IconSize.md,
                    MacColors.systemGreen,
                )
                // Trimmed so spaces around the typed address do not show in the confirmation.
                Text(
                    text = AddMemberCopy.plexInviteSent(wizard.plexEmail.trim()),
                    color = colors.secondaryText,
                    style = MacType.callout,
                )
            }
        } else if (error != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MacGlyph(
                    MacGlyphs.exclamationTriangleFill,
                    MacTokens.IconSize.md,
                    MacColors.systemOrange,
                )
                Text(
                    text = error,
                    color = colors.signalOrangeText,
                    style = MacType.callout,
                )
            }
        }
    }
}

/**
 * The created invite on the Done step: its code, who to send it to, and the Share and Copy
 * buttons, each reading "Copied" once used.
 */
@Composable
private fun DoneStepInviteCard(
    colors: MacPalette,
    invite: PendingInvite,
    sharedDelegate: MutableState<Boolean>,
    copiedDelegate: MutableState<Boolean>,
) {
    var shared by sharedDelegate
    var copied by copiedDelegate
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Invite Link", color = colors.secondaryText, style = MacType.callout)
        Text(
            text = invite.code,
            color = colors.ink(),
            style = MacType.mono.copy(fontSize = HouseholdTokens.codeText, fontWeight = MacType.bodyBold.fontWeight),
        )
        Text(
            text = AddMemberCopy.shareLine(invite.name),
            color = colors.tertiaryText,
            style = MacType.callout,
            textAlign = TextAlign.Center,
        )
        // Both actions write to the clipboard, not to a share sheet, which is why
        // the Share button's label also turns to "Copied" after a click.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            // Share is the prominent action; Copy keeps the default kind.
            SolidButton(
                label = if (shared) "Copied" else "Share",
                onClick = {
                    HouseholdPageState.copyToClipboard(AddMemberCopy.shareMessage(invite.code))
                    shared = true
                },
                leading = HouseholdGlyphs.squareAndArrowUp,
                kind = SolidButtonKind.Prominent,
                size = SolidButtonSize.Small,
            )
            // This copies AddMemberCopy.inviteLink(invite.code), while Share
            // copies AddMemberCopy.shareMessage(invite.code), so the two buttons
            // put different text on the clipboard from the same code.
            SolidButton(
                label = if (copied) "Copied" else "Copy Code",
                onClick = { HouseholdPageState.copyToClipboard(AddMemberCopy.inviteLink(invite.code)); copied = true },
                leading = MacGlyphs.docOnDoc,
                size = SolidButtonSize.Small,
            )
        }
    }
}

@Composable
private fun DoneStep(wizard: AddMemberWizardState) {
    val colors = Mac.colors
    // Held with remember, so the labels return to their defaults whenever DoneStep leaves
    // composition.
    val copied = remember { mutableStateOf(false) }
    val shared = remember { mutableStateOf(false) }
    // 2-second auto-reset on copied / shared.
    LaunchedEffect(copied.value, shared.value) {
        if (copied.value || shared.value) {
            kotlinx.coroutines.delay(2000)
            copied.value = false
            // Clearing both flags relaunches the effect with false and false, which skips the
            // delay and stops there.
            shared.value = false
        }
    }
    StepColumn(
        icon = HouseholdGlyphs.PartyPopper,
        tint = HouseholdTokens.signalYellow,
        title = "Member Added!",
        body = null,
    ) {
        DoneStepContent(wizard, colors, shared, copied)
    }
}

@Composable
private fun BottomButtons(
    wizard: AddMemberWizardState,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // This weighted spacer takes the free width and pushes the buttons to the trailing edge.
        Spacer(modifier = Modifier.weight(1f))
        // The done step is checked first, so it shows only Done whatever currentPage holds.
        when {
            wizard.isOnDoneStep -> {
                SolidButton(
                    label = "Done",
                    onClick = onDone,
                    kind = SolidButtonKind.Prominent,
                )
            }
            else -> {
                // Page 0 shows Cancel in place of Back, so this button never moves currentPage
                // below 0.
                if (wizard.currentPage == 0) {
                    SolidButton(
                        label = "Cancel",
                        onClick = onCancel,
                    )
                } else {
                    // Disabled while processing, so the page cannot change under an add in
                    // progress.
                    SolidButton(
                        label = "Back",
                        onClick = { wizard.currentPage -= 1 },
                        enabled = !wizard.isProcessing,
                    )
                }
                // On the confirm page Add Member replaces Next, so Next never increments past
                // confirmPageIndex from that page.
                if (wizard.currentPage == wizard.confirmPageIndex) {
                    // Disabled while isProcessing, so onAdd cannot fire again until the current
                    // add finishes, and the label reads "Adding..." during that time.
                    SolidButton(
                        label = if (wizard.isProcessing) "Adding..." else "Add Member",
                        onClick = onAdd,
                        kind = SolidButtonKind.Prominent,
                        enabled = wizard.canAdvanceFromCurrentPage && !wizard.isProcessing,
                    )
                } else {
                    // Gated only by canAdvanceFromCurrentPage. isProcessing does not disable it.
                    SolidButton(
                        label = "Next",
                        onClick = { wizard.currentPage += 1 },
                        kind = SolidButtonKind.Prominent,
                        enabled = wizard.canAdvanceFromCurrentPage,
                    )
                }
            }
        }
    }
}
