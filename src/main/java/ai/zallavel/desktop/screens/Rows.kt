package ai.zallavel.desktop.screens

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow

/** Full-width pressable text row with an optional busy spinner. */
@Composable
fun TextActionRow(
    label: String,
    enabled: Boolean,
    busy: Boolean = false,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MacTokens.Button.smallHeight)
            .clickable(enabled = enabled && !busy, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the label all leftover width, which pins the spinner to the trailing
        // edge.
        Text(
            label,
            color = when {
                // Disabled wins over destructive: a disabled destructive row is drawn in tertiary
                // text, not error colour.
                !enabled -> colors.tertiaryText
                destructive -> colors.errorText
                else -> MacColors.accentInk
            },
            style = MacType.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        if (busy) Spinner()
    }
}

/** Pressable provider row: mark, title and a trailing chevron. */
@Composable
fun ProviderRow(title: String, mark: androidx.compose.ui.graphics.vector.ImageVector, enabled: Boolean, onClick: () -> Unit) {
    val colors = Mac.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = MacTokens.Settings.rowHeight)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark has no description; the title text names the row.
        Image(
            imageVector = mark,
            contentDescription = null,
            modifier = Modifier.size(MacTokens.IconSize.mdPlus),
        )
        Text(title, color = if (enabled) colors.primaryText else colors.tertiaryText, style = MacType.bodyMedium, modifier = Modifier.weight(1f))
        // The chevron stays tertiary whether or not the row is enabled.
        MacGlyph(MacGlyphs.chevronRight, MacTokens.IconSize.xs, colors.tertiaryText)
    }
}

/** Non-pressable informational row (title over a quiet caption). */
@Composable
fun TwoLineRow(title: String, detail: String) {
    val colors = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = MacTokens.Settings.rowHeight).padding(vertical = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is held to one line, but the detail wraps freely, so the row can grow past its
        // minimum height.
        Text(title, color = colors.primaryText, style = MacType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(detail, color = colors.secondaryText, style = MacType.callout)
    }
}

/**
 * Row with a title and a trailing secondary value; the value is kept to a
 * single line and truncated with an ellipsis.
 */
@Composable
fun ValueRow(title: String, value: String) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = MacTokens.Button.smallHeight),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unweighted children are measured first, so a long value can take most of the width and
        // squeeze the title; the value ellipsizes only when it alone overflows the row.
        Text(title, color = colors.primaryText, style = MacType.body, modifier = Modifier.weight(1f))
        Text(
            value,
            color = colors.secondaryText,
            style = MacType.callout,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Inline error text, rendered only when a message exists. */
@Composable
fun ErrorRow(message: String?) {
    // Only null hides the row; an empty string still takes up its vertical padding.
    if (message == null) return
    Text(
        message,
        color = Mac.colors.errorText,
        style = MacType.callout,
        modifier = Modifier.padding(vertical = MacTokens.Spacing.sm),
    )
}

/** Small spinner at the base icon size. */
@Composable
fun Spinner() {
    OnboardingSpinner(MacTokens.IconSize.base)
}
