package ai.zallavel.desktop.plan

import ai.zallavel.desktop.settings.LegalDocumentType
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

// Accepts either epoch seconds or an ISO-8601 instant and formats it as a local date.
private fun renewalDate(expiresAt: String?): String? {
    val raw = expiresAt ?: return null
    // Numeric input is read as epoch seconds, fractions allowed; "1700000000.5" becomes
    // 1700000000500 ms. This check runs first because an ISO string never parses as a number.
    raw.toDoubleOrNull()?.let { seconds ->
        return Instant.ofEpochMilli((seconds * 1000).toLong())
            .let { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(it) }
    }
    // Text that is neither numeric nor a valid ISO-8601 instant yields null instead of throwing.
    val instant = runCatching { Instant.parse(raw) }.getOrNull() ?: return null
    // The date is shown in the system time zone, so near midnight it can differ from the UTC
    // calendar day.
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(instant)
}

@Composable private fun PlanFooter(
    showsBillingTerms: Boolean,
    navigator: SettingsPaneNavigator,
) {
    val c = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showsBillingTerms) {
            Text(
                text = "Payments handled securely by Paddle.",
                modifier = Modifier.fillMaxWidth(),
                color = PlanSurface.ink(c, 0.6f),
                style = PlanType.caption,
                textAlign = TextAlign.Center,
            )
        }
        // Laid out as one phrase: "<Terms> and <Privacy>".
        Row(
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            LegalLink("Terms of Use (EULA)") { planFooterOpen(navigator, LegalDocumentType.TermsOfService) }
            Text(
                text = "and",
                color = PlanSurface.ink(c, 0.6f),
                style = PlanType.caption,
            )
            LegalLink("Privacy Policy") { planFooterOpen(navigator, LegalDocumentType.PrivacyPolicy) }
        }
    }
}

@Composable private fun LegalLink(
    title: String,
    onClick: () -> Unit,
) {
    // Remembered so recomposition keeps the same source; with no indication, a tap shows no visual
    // feedback.
    val source = remember { MutableInteractionSource() }
    Text(
        text = title,
        color = PlanSurface.ink(Mac.colors, 0.5f),
        style = PlanType.captionUnderlined,
        modifier = Modifier
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick),
    )
}
