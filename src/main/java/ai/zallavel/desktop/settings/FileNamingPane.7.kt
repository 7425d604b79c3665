package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.CustomFilenameToken
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun FileNamingPane(store: SettingsStore, navigator: SettingsPaneNavigator) {
    // Any store write bumps revision, which re-runs the remembered reads below.
    val revision by store.revision.collectAsState()
    val customTokens = remember(revision) { store.customFilenameTokens }
    val remap = remember(revision) { store.airGapRemapToTMDB }
    // Token awaiting delete confirmation; null while no confirmation is shown.
    var tokenToDelete by remember { mutableStateOf<CustomFilenameToken?>(null) }

    fun edit(token: CustomFilenameToken) {
        navigator.push { CustomTokenEditorPane(store, token) }
    }

    Column(modifier = Modifier.padding(SettingsPaneCaptureMetrics.ColumnPadding)) {
        // ── Presets ──────────────────────────────────────────────────
        SettingsCardTitle("Presets", FoldersGlyphs.doc, 0f, Mac.colors.tertiaryText)
        PaneNote("Click a preset to apply its patterns instantly.", Modifier.padding(bottom = MacTokens.Spacing.xs))
        // 2x2 grid of preset tiles.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            // An odd preset count leaves one tile in the last row, and weight(1f) then stretches
            // it to full width.
            for (rowPresets in FilenamePresets.all.chunked(2)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                    for (preset in rowPresets) {
                        PresetTile(
                            preset = preset,
                            isActive = isPresetActive(preset),
                            modifier = Modifier.weight(1f),
                            onClick = { applyPreset(preset) },
                        )
                    }
                }
            }
        }

        // ── Custom tokens ────────────────────────────────────────────
        SettingsCard {
            SettingsCardTitle("Custom Tokens", FoldersGlyphs.tag)
            PaneNote("Create custom tokens to add your own text to any filename template. Use for quality tags, release groups, or anything\u00a0else.")
            // The delete confirmation is shown only while the list is non-empty.
            if (customTokens.isEmpty()) {
                Text(
                    text = "No custom tokens yet. Create one to get started.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = MacTokens.Spacing.sm),
                    color = Mac.colors.tertiaryText,
                    textAlign = TextAlign.Center,
                    style = MacType.callout,
                )
            } else {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Keying by id ties each row's composition to its token. When a token is
                    // removed, the rows after it keep their own state instead of taking on their
                    // neighbour's.
                    customTokens.forEach { token ->
                        key(token.id) {
                            CustomTokenRow(
                                token,
                                onEdit = { edit(token) },
                                onDelete = { tokenToDelete = token },
                            )
                        }
                    }
                    // The delegated state var can't be smart-cast, so it is copied to a local
                    // first. That same snapshot is what the confirm lambda deletes.
                    val pending = tokenToDelete
                    if (pending != null) {
                        InlineConfirmation(
                            "Delete the token \u201c" + pending.text + "\u201d? It is permanently removed.",
                            "Delete",
                            { tokenToDelete = null },
                            {
                                // Removal matches on id, not text, so another token with the same
                                // text stays. The list is reassigned as a whole rather than
                                // changed in place. The pending state is cleared only after the
                                // store write.
                                store.customFilenameTokens = store.customFilenameTokens.filterNot { it.id == pending.id }
                                tokenToDelete = null
                            },
                        )
                    }
                }
            }
            SolidButton(
                "Add Custom Token",
                onClick = { edit(CustomFilenameToken(text = "")) },
                size = SolidButtonSize.Compact,
                glyph = FoldersGlyphs.plusCircleFill,
            )
        }

        // ── Anime episode mapping ────────────────────────────────────
        SettingsCard {
            SettingsCardTitle("Anime Episode Mapping", FoldersGlyphs.number)
            PaneNote(
                text = "Controls how anime episodes are numbered when TMDB merges multiple seasons into one.",
                modifier = Modifier.padding(bottom = MacTokens.Spacing.xs),
            )
            AnimeMappingBlock(
                remap = remap,
                onChange = { store.airGapRemapToTMDB = it },
            )
        }
    }
}
@Composable
private fun CustomTokenRow(
    token: CustomFilenameToken,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Clipping comes before clickable so the press highlight stays inside the rounded corners.
    // Padding comes after it so the padded margin is also clickable.
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(MacTokens.Radius.tight)).clickable(onClick = onEdit).padding(horizontal = MacTokens.Spacing.xs, vertical = MacTokens.Spacing.xs), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        // Empty text gets a placeholder, so a token just added from the button below still has a
        // visible, clickable row.
        Text(
            text = token.text.ifEmpty { "(no text)" },
            modifier = Modifier.weight(1f),
            color = Mac.colors.primaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MacType.callout,
        )
        IconButton(
            glyph = FoldersGlyphs.pencil,
            contentDescription = "Edit token \u201c" + token.text + "\u201d",
            size = 22.dp,
            iconSize = 12.dp,
            tint = Mac.colors.secondaryText,
            haloRadius = MacTokens.Radius.control,
            onClick = onEdit,
        )
        IconButton(
            glyph = FoldersGlyphs.trash,
            contentDescription = "Delete token \u201c" + token.text + "\u201d",
            size = 22.dp,
            iconSize = 12.dp,
            tint = Mac.colors.secondaryText,
            haloRadius = MacTokens.Radius.control,
            onClick = onDelete,
        )
    }
}
/**
 * Both fades last 250 ms and run together as a crossfade.
 */
private fun AnimatedContentTransitionScope<*>.animeMappingTransition(): ContentTransform =
    fadeIn(tween(250)) togetherWith fadeOut(
        tween(250)
    )
