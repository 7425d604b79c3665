package ai.zallavel.desktop.components

import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

// Floating banners draw no card of their own.
private fun Modifier.bannerCard(floating: Boolean, colors: MacPalette): Modifier =
    if (floating) this else this
        .clip(RoundedCornerShape(MacTokens.Corner.base))
        .background(colors.cardBackgroundElevated)

@Composable
fun OrgoInlineErrorRow(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
    floating: Boolean = false,
    accessory: (@Composable () -> Unit)? = null,
) {
    val c = Mac.colors
    // Padding follows bannerCard so the card colour reaches the edges and content is inset inside
    // it. Non-floating rows align to the top so the glyph stays beside the title when the message
    // wraps.
    Row(
        modifier = modifier.fillMaxWidth()
            .bannerCard(floating, c)
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = if (floating) Alignment.CenterVertically else Alignment.Top,
    ) {
        MacGlyph(MacGlyphs.exclamationTriangleFill, MacTokens.IconSize.smPlus, c.iconError)
        // The text column takes all remaining width, so the accessory, buttons and close button
        // keep their own size at the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            Text(title, style = MacType.bodySemibold, color = c.errorText)
            Text(message, style = MacType.callout, color = c.secondaryText)
        }
        // The accessory sits between the text and the trailing controls.
        accessory?.invoke()
        // Without onDismiss the row has no close button and cannot be dismissed from here.
        if (onDismiss != null) {
            OrgoGlassCloseButton(label = "Dismiss", onClick = onDismiss, inline = true)
        }
    }
}

@Composable
fun MainWindowEventBanner(
    glyph: ImageVector,
    title: String,
    message: String,
    primaryTitle: String,
    onPrimary: () -> Unit,
    dismissTitle: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryTitle: String? = null,
    onSecondary: (() -> Unit)? = null,
    floating: Boolean = false,
    accessory: (@Composable () -> Unit)? = null,
) {
    val c = Mac.colors
    // Padding follows bannerCard so the inset sits inside the card background.
    Row(
        modifier = modifier.fillMaxWidth()
            .bannerCard(floating, c)
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(glyph, MacTokens.IconSize.smPlus, c.primaryText)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            // Heading semantics let screen readers jump between banners by title.
            Text(title, style = MacType.bodySemibold, color = c.primaryText,
                modifier = Modifier.semantics { heading() })
            Text(message, style = MacType.callout, color = c.secondaryText)
        }
        accessory?.invoke()
        // The secondary button appears only when both title and callback are given; either one
        // alone hides it.
        if (secondaryTitle != null && onSecondary != null) {
            BorderedSmallButton(secondaryTitle, onSecondary)
        }
        BorderedSmallButton(primaryTitle, onPrimary)
        // The close button is always shown, and dismissTitle is its accessibility label.
        OrgoGlassCloseButton(label = dismissTitle, onClick = onDismiss, inline = true)
    }
}

@Composable
fun RequestsFromIOSBanner(
    message: String,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    floating: Boolean = false,
    accessory: (@Composable () -> Unit)? = null,
) {
    val c = Mac.colors
    Row(
        modifier = modifier.fillMaxWidth()
            .bannerCard(floating, c)
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(MacGlyphs.iphone, MacTokens.IconSize.smPlus, c.primaryText)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            Text("Requests from iOS", style = MacType.bodySemibold, color = c.primaryText,
                modifier = Modifier.semantics { heading() })
            Text(message, style = MacType.callout, color = c.secondaryText)
        }
        accessory?.invoke()
        // The title and button label are fixed; only the message varies.
        BorderedSmallButton("Send to Server", onSend)
        OrgoGlassCloseButton(label = "Dismiss", onClick = onDismiss, inline = true)
    }
}

/** Warning banner with an orange-tinted card. */
@Composable
fun LibrarySyncProtectionBanner(
    message: String,
    onReview: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    floating: Boolean = false,
    accessory: (@Composable () -> Unit)? = null,
) {
    val c = Mac.colors
    // One shape is shared by clip and border so the outline matches the clipped corners.
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    // Clip comes before both fills so the elevated background and the orange tint follow the
    // rounded corners. The tint is drawn over the opaque card colour, and the light and dark
    // themes use different alphas: fill 0.05 vs 0.12, border 0.15 vs 0.30. Floating skips all of
    // this, matching bannerCard.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (floating) Modifier else Modifier
                    .clip(shape)
                    .background(c.cardBackgroundElevated)
                    .background(MacColors.systemOrange.copy(alpha = if (c.isLight) 0.05f else 0.12f))
                    .border(MacTokens.Border.base,
                        MacColors.systemOrange.copy(alpha = if (c.isLight) 0.15f else 0.30f),
                        shape)
            )
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            MacGlyphs.exclamationShieldFill,
            MacTokens.IconSize.base,
            c.signalOrangeText,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        ) {
            Text("Library Sync Paused", style = MacType.bodySemibold, color = c.primaryText,
                modifier = Modifier.semantics { heading() })
            Text(message, style = MacType.callout, color = c.secondaryText)
        }
        accessory?.invoke()
        // The warning title and review button label are fixed; only the message varies.
        BorderedSmallButton("Review Sync", onReview)
        OrgoGlassCloseButton(label = "Dismiss warning", onClick = onDismiss, inline = true)
    }
}
