package ai.zallavel.desktop.requests

import ai.zallavel.core.server.LoadFailureAdvice
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

/**
 * Shown when a request query fails, with a retry action.
 */
@Composable
private fun LoadFailureView(failure: Throwable, onRetry: () -> Unit) {
    val c = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacGlyph(
            RequestsGlyphs.exclamationmarkIcloud,
            RequestsTokens.Size.iconJumbo,
            c.tertiaryText,
            Modifier.semantics {
                // The glyph carries its own description and Image role, so screen readers announce
                // the failure even before reaching the headline.
                contentDescription = "Couldn't load requests"
                role = Role.Image
            },
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Couldn't Load Requests", color = c.primaryText, style = MacType.title2Semibold)
            // The message is derived from the thrown failure. Its width is capped so long messages
            // wrap into centred lines instead of spanning the whole pane.
            Text(
                text = LoadFailureAdvice.message(failure),
                color = c.secondaryText,
                style = MacType.body,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = MacTokens.Dimension.d420),
            )
        }
        // Modifier order matters here. The fill and the click target come before the padding, so
        // both cover the whole pill and not just the label's text bounds.
        Text(
            "Try Again",
            modifier = Modifier
                .background(c.accentFill, CircleShape)
                .clickable(role = Role.Button, onClick = onRetry)
                .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.sm),
            color = c.onFill,
            style = MacType.bodyMedium,
        )
    }
}
