package ai.zallavel.desktop.household

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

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
