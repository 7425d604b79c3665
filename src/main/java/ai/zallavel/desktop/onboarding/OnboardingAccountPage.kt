package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.AccountModel
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.screens.AccountErrorNote
import ai.zallavel.desktop.screens.AccountPreview
import ai.zallavel.desktop.screens.AccountSignInRows
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private const val ONBOARDING_HEADLINE = "Use ZallaVel on All Your Devices"

/** Onboarding account page: sign-in rows, or a signed-in confirmation with any load error. */
@Composable
internal fun OnboardingAccountPage(account: AccountModel) {
    val colors = Mac.colors
    // Collecting the state recomposes the page whenever sign-in or load error changes.
    val state by account.state.collectAsState()
    // The preview flag forces the signed-in confirmation even when the account state is signed
    // out.
    val signedIn = state.signedIn || AccountPreview.showsSignedIn
    Column(
        modifier = Modifier.padding(horizontal = MacTokens.Spacing.xxxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PageHeader(
            title = ONBOARDING_HEADLINE,
            description = "Keep one plan, one household and your requests on every device.",
            topPadding = MacTokens.Spacing.lg,
        )
        // Content fills the width up to D520 and is left-aligned, while the outer column keeps
        // this block centred.
        Column(
            modifier = Modifier.widthIn(max = OnboardingTokens.d520).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (signedIn) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MacGlyph(
                        glyph = IntegrationGlyphs.checkmarkCircleFill,
                        size = MacTokens.IconSize.base,
                        tint = colors.ink(),
                    )
                    // When no email can be read from the state, a generic account phrase fills the
                    // sentence instead.
                    val email = AccountPreview.email(state) ?: "your ZallaVel account"
                    Text(
                        text = "Signed in as $email",
                        color = colors.ink(),
                        style = OnboardingType.bodyMedium,
                    )
                }
                // An empty loadError counts as no error, so the note shows only for a non-empty
                // message. It also shows only in the signed-in branch, so a load error never
                // reaches the sign-in rows.
                state.loadError?.takeIf(String::isNotEmpty)?.let { error ->
                    Column(
                        modifier = Modifier.padding(top = MacTokens.Spacing.sm),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) { AccountErrorNote(error) }
                }
            } else {
                AccountSignInRows(account)
            }
        }
    }
}
