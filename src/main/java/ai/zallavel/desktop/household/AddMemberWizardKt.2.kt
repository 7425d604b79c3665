package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        tint = HouseholdTokens.SignalYellow,
        title = "Member Added!",
        body = null,
    ) {
        // Asset card with green check + bright name + bold-mono email.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(elevatedSurface())
                .border(1.dp, colors.border, RoundedCornerShape(10.dp))
                .padding(MacTokens.Spacing.xl),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An Int passed to RoundedCornerShape is a percentage, so 50 on a 40 dp box gives 20
            // dp corners, a full circle.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(50))
                    .background(HouseholdTokens.SignalGreen.copy(alpha = 0.18f))
                    .border(1.2.dp, HouseholdTokens.SignalGreen, RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    FeatherIcons.Check.glyph,
                    color = HouseholdTokens.SignalGreen,
                    style = MacTokens.TextStyle.Mono(15.sp, weight = FontWeight.Bold),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    wizard.asset.fullName,
                    color = colors.bright,
                    style = MacTokens.TextStyle.Body(14.sp, weight = FontWeight.SemiBold),
                )
                Text(
                    // Prefer accessEmail; fall back to contactEmail,
                    // otherwise show an em-dash placeholder.
                    wizard.asset.accessEmail ?: wizard.asset.contactEmail ?: "—",
                    color = HouseholdTokens.SignalBlue,
                    style = MacTokens.TextStyle.Mono(11.5.sp, weight = FontWeight.Bold),
                )
            }
        }

        // Copy + Share actions. Both buttons only switch their label
        // state, which the effect above resets after two seconds.
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(MacTokens.Radius.button))
                    .background(accentBlueSoft())
                    .border(
                        1.dp,
                        HouseholdTokens.SignalBlue,
                        RoundedCornerShape(MacTokens.Radius.button),
                    )
                    .clickable { copied.value = true },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (copied.value) "Copied!" else "Copy Invite Link",
                    color = HouseholdTokens.SignalBlue,
                    style = MacTokens.TextStyle.Body(12.5.sp, weight = FontWeight.SemiBold),
                )
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(MacTokens.Radius.button))
                    .background(accentBlueSoft())
                    .border(
                        1.dp,
                        HouseholdTokens.SignalBlue,
                        RoundedCornerShape(MacTokens.Radius.button),
                    )
                    .clickable { shared.value = true },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (shared.value) "Shared!" else "Share Invite…",
                    color = HouseholdTokens.SignalBlue,
                    style = MacTokens.TextStyle.Body(12.5.sp, weight = FontWeight.SemiBold),
                )
            }
        }

        Text(
            "They should log in at portal.example, then visit the Member Invite Page " +
                "to set their profile and hit Enable iCloud Sync to pull down the master key.",
            color = colors.mid,
            style = MacTokens.TextStyle.Body(11.5.sp),
        )
        // Adds 6 dp below the hint text, on top of the column's own spacing.
        Spacer(modifier = Modifier.height(6.dp))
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
