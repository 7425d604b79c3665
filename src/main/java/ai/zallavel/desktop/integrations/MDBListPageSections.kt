package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.settings.OrgoOptionPicker
import ai.zallavel.desktop.settings.OrgoSwitch
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacThemeKind
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

// Shared MDBList settings primitives.

/**
 * Warning tone: the Purple theme uses its own warning color, other themes use
 * the standard warning icon color.
 */
val mdbWarningText: Color
    /**
     * Read on each composition, so a theme switch recolors warning text.
     */
    @Composable get() = if (Mac.colors.kind == MacThemeKind.Purple) {
        MDBListTokens.warningOnPurple
    } else {
        Mac.colors.iconWarning
    }

/** Secondary field label. */
@Composable
internal fun MDBListFieldLabel(text: String) {
    Text(text = text, color = Mac.colors.secondaryText, style = MacType.calloutMedium)
}

/** Compact loading row: small spinner followed by text. */
@Composable
internal fun MDBListLoadingLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IntegrationSpinner(MDBListTokens.miniSpinner)
        Text(text = text, color = Mac.colors.secondaryText, style = MacType.callout)
    }
}

@Composable
private fun SelectionPill(
    title: String,
    glyph: ImageVector,
    enabled: Boolean,
    foregroundAlpha: Float?,
    onClick: () -> Unit,
) {
    // A non-null foregroundAlpha fades only the glyph and title. The pill's overlay background
    // stays fully opaque.
    val ink = Mac.colors.primaryText.copy(alpha = foregroundAlpha ?: 1f)
    Row(
        modifier = Modifier
            .alpha(if (!enabled && foregroundAlpha == null) 0.5f else 1f)
            .clip(RoundedCornerShape(MacTokens.Corner.sm))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .background(Mac.colors.lightOverlay)
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xsPlus),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(glyph, MacTokens.IconSize.sm, ink)
        Text(text = title, color = ink, style = MacType.callout, maxLines = 1)
    }
}

/** Select all / deselect all actions with a selection count on the trailing side. */
@Composable
internal fun MDBListSelectionBar(
    canSelectAll: Boolean,
    canDeselectAll: Boolean,
    noneSelected: Boolean,
    countText: String,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SelectionPill(
            title = "Select All",
            glyph = IntegrationGlyphs.checkmarkCircleFill,
            enabled = canSelectAll,
            foregroundAlpha = null,
            onClick = onSelectAll,
        )
        SelectionPill(
            title = "Deselect All",
            glyph = MDBListGlyphs.circle,
            enabled = canDeselectAll,
            foregroundAlpha = if (noneSelected) 0.30f else null,
            onClick = onDeselectAll,
        )
        // The weighted spacer pushes the count text to the trailing edge.
        Spacer(Modifier.weight(1f))
        Text(text = countText, color = Mac.colors.tertiaryText, style = MacType.caption)
    }
}

/**
 * Selectable row with a check glyph, the name, and optional tag chip and item
 * count below it.
 */
@Composable
internal fun MDBListSelectableRow(
    name: String,
    tag: String?,
    itemsText: String?,
    selected: Boolean,
    onToggle: () -> Unit,
) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.sm)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .clickable(role = Role.Button, onClick = onToggle)
            .background(if (selected) colors.accent.copy(alpha = 0.20f) else Color.Transparent)
            .padding(MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val glyph = if (selected) IntegrationGlyphs.checkmarkCircleFill else MDBListGlyphs.circle
        MacGlyph(
            glyph,
            MacTokens.IconSize.smPlus,
            if (selected) colors.ink() else arrSecondaryInk,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            Text(text = name, color = colors.primaryText, style = MacType.calloutMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (tag != null) {
                    Text(
                        text = tag,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(arrSecondaryInk.copy(alpha = arrSecondaryInk.alpha * 0.15f))
                            .padding(
                                horizontal = MacTokens.Spacing.xsPlus,
                                vertical = MacTokens.Spacing.xxs,
                            ),
                        color = colors.primaryText,
                        style = MacType.caption,
                    )
                }
                if (itemsText != null) {
                    Text(text = itemsText, color = colors.tertiaryText, style = MacType.caption)
                }
            }
        }
    }
}

/**
 * Each word gets its first character title-cased and the rest lowercased, so "hELLO wORLD" becomes
 * "Hello World". Splitting on single spaces keeps runs of spaces, since the empty parts are joined
 * back unchanged.
 */
internal fun String.swiftCapitalized(): String =
    split(" ").joinToString(" ") { part ->
        part.lowercase().replaceFirstChar { it.titlecase() }
    }

/**
 * Label/description/switch row for boolean options. The switch is placed so its
 * vertical center sits half a cap height above the title's first baseline.
 */
@Composable
internal fun MDBListToggleRow(
    title: String,
    description: String,
    descriptionStyle: TextStyle,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Cap height is taken as 70% of the body font size, read as a dp value. For example, a size of
    // 14 gives a cap height of 9.8 and a drop of 4.9dp.
    val titleCapHeight = MacTokens.FontSize.body.value * 0.70f
    val textVisualCenterDrop = (titleCapHeight / 2).dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MacTokens.Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
    ) {
        Column(
            modifier = Modifier.weight(1f).alignBy(FirstBaseline),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            Text(text = title, color = Mac.colors.primaryText, style = MacType.calloutMedium)
            Text(text = description, color = Mac.colors.secondaryText, style = descriptionStyle)
        }
        // The dp drop is rounded to whole pixels because alignment lines are measured in Int
        // pixels.
        val textVisualCenterDropPx = with(LocalDensity.current) { textVisualCenterDrop.roundToPx() }
        OrgoSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            contentDescription = title,
            modifier = Modifier.alignBy(
                remember<(Measured) -> Int>(textVisualCenterDropPx) {
                    { measured: Measured -> measured.measuredHeight / 2 + textVisualCenterDropPx }
                },
            ),
        )
    }
}

/** Title-above-description row with an option picker on the trailing side. */
@Composable
internal fun <T> MDBListPickerRow(
    title: String,
    description: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
        ) {
            Text(text = title, color = Mac.colors.primaryText, style = MacType.calloutMedium)
            Text(text = description, color = Mac.colors.secondaryText, style = MacType.caption)
        }
        // This keeps a fixed gap so the picker never touches a long description.
        Spacer(Modifier.width(MacTokens.Spacing.md))
        OrgoOptionPicker(options = options, selected = selected, onSelect = onSelect)
    }
}

/** Success/failure banner with a tinted background and border. */
@Composable
internal fun MDBListResultBanner(
    success: Boolean,
    message: String,
) {
    val tint = if (success) Mac.colors.iconSuccess else Mac.colors.iconError
    val shape = RoundedCornerShape(MacTokens.Corner.base)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tint.copy(alpha = 0.10f))
            .border(
                width = MacTokens.Border.base,
                color = tint.copy(alpha = 0.30f),
                shape = shape,
            )
            .padding(MacTokens.Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            if (success) IntegrationGlyphs.checkmarkCircleFill else IntegrationGlyphs.xmarkCircleFill,
            MacTokens.IconSize.smPlus,
            tint,
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = Mac.colors.primaryText,
            style = MacType.callout,
        )
    }
}

/**
 * Bottom action strip for MDBList settings forms: a divider, then the actions
 * aligned to the trailing edge.
 */
@Composable
internal fun MDBListFormFooter(
    content: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = MacTokens.Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        SettingsRowDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer comes before the content so the footer actions always sit against the
            // trailing edge.
            Spacer(Modifier.weight(1f))
            content()
        }
    }
}

/** Small helper text line for forms. */
@Composable
internal fun MDBListFormHint(text: String) {
    Text(text = text, color = Mac.colors.secondaryText, style = MacType.callout)
}

/** Info glyph followed by helper text. */
@Composable
internal fun MDBListInfoLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(MacGlyphs.infoCircle, MacTokens.IconSize.smPlus, Mac.colors.secondaryText)
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Mac.colors.secondaryText,
            style = MacType.callout,
        )
    }
}

/**
 * Below 60 the value is returned as minutes unchanged, so 0 gives "0 min" and negatives pass
 * through too. Hours use integer division, so 90 gives "1 hour" and 150 gives "2 hours".
 */
internal fun mdbFormatSyncInterval(minutes: Int): String {
    if (minutes < 60) return "$minutes min"
    val h = minutes / 60
    return if (h == 1) "1 hour" else "$h hours"
}
