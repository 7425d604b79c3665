package ai.zallavel.desktop.settings

import ai.zallavel.core.rename.FilenameTemplateRenderer
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ReleaseNameTags
import ai.zallavel.desktop.hub.FlowLayout
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

private fun previewString(
    type: MediaType,
    tokens: List<FilenameToken>,
    custom: List<String>,
): String {
    // Fixed sample metadata for each media type, so the preview always shows a realistic name
    // rather than the user's files. The when has no else, so a new MediaType fails to compile
    // until it gets a sample here. Each sample release name is parsed into tags so tag tokens
    // render with real values, and custom is passed through so the preview follows the user's tag
    // order.
    val values = when (type) {
        MediaType.movie -> FilenameTemplateRenderer.Values(
            title = "Back to the Future", year = "1985",
            tags = ReleaseNameTags.parse("Extended.2160p.BluRay.Remux.TrueHD.Atmos.DV.HEVC-FraMeSToR"),
            customTagOrder = custom,
            tmdbId = 105,
        )
        MediaType.series -> FilenameTemplateRenderer.Values(
            title = "Breaking Bad", year = "2008", season = 1, episode = 1,
            episodeTitle = "Pilot",
            tags = ReleaseNameTags.parse("1080p.WEB-DL.DDP5.1.HDR.x265-NTb"),
            customTagOrder = custom, tmdbId = 1396,
        )
        MediaType.anime -> FilenameTemplateRenderer.Values(
            title = "Naruto", year = "2002", season = 1, episode = 1,
            episodeTitle = "Enter: Naruto Uzumaki!",
            tags = ReleaseNameTags.parse("[SubsPlease] 1080p.WEB-DL.AAC.x265"),
            customTagOrder = custom, tmdbId = 46260,
        )
    }
    // Tokens are joined in their current order, so reordering chips changes the preview right
    // away.
    return FilenameTemplateRenderer.render(tokens.toTemplateString(), type, values)
}

// ── Template editor row ───────────────────────────────────────────────────────

@Composable
private fun TemplateEditorRow(
    title: String,
    activeTokens: List<FilenameToken>,
    onTokensChange: (List<FilenameToken>) -> Unit,
    availableTokens: List<FilenameToken>,
    previewName: String,
    showDivider: Boolean = true,
    requiredToken: String? = null,
    tourTarget: SettingsTourTarget? = null,
) {
    val colors = Mac.colors
    // id of the chip currently being dragged (null = none).
    val draggingId = remember { mutableStateOf<String?>(null) }
    // With no divider the bottom padding drops to none, so the last row adds no trailing gap.
    Column(
        modifier = Modifier.padding(bottom = if (showDivider) MacTokens.Spacing.xs else MacTokens.Dimension.none),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        // Applied before padding, so the tour highlight covers the padded area too.
        val tourModifier = if (tourTarget != null) Modifier.tourTarget(tourTarget) else Modifier
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(tourModifier)
                .padding(vertical = MacTokens.Spacing.xs),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            // Type label
            Text(
                text = title,
                color = colors.primaryText,
                style = MacType.cardTitle.copy(fontWeight = FontWeight.Bold),
            )

            // Token area: the active tokens, or a hint when there are none.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(
                        MacTokens.Button.standardMinWidth,
                        MacTokens.Button.standardHeight,
                    )
                    .clip(RoundedCornerShape(MacTokens.Corner.base))
                    .background(NamingFoldersColors.subtleBorder(colors))
                    .padding(MacTokens.Spacing.sm),
                contentAlignment = Alignment.TopStart,
            ) {
                if (activeTokens.isEmpty()) {
                    Text(
                        text = "Drag or tap tokens to add",
                        color = colors.tertiaryText,
                        style = MacType.caption,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = MacTokens.Spacing.md),
                    )
                } else {
                    FlowLayout(itemSpacing = MacTokens.Spacing.sm) {
                        ActiveTokenChips(activeTokens, requiredToken, onTokensChange, draggingId)
                    }
                }
            }

            // Available tokens not already in the active list; {sep} is never offered here.
            val available = availableTokens.filter { t ->
                t.token != "{sep}" && activeTokens.none { it.token == t.token }
            }

            // The whole Add row is hidden once every offered token is already active.
            if (available.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Top padding lines the label up with the first chip row, because the Row
                    // aligns items to the top.
                    Text(
                        text = "Add:",
                        color = colors.secondaryText,
                        style = MacType.caption,
                        modifier = Modifier.padding(top = MacTokens.Spacing.xsPlus),
                    )
                    // weight(1f) gives the chips only the width left after the "Add:" label, so
                    // they wrap instead of overflowing the row.
                    FlowLayout(
                        modifier = Modifier.weight(1f),
                        itemSpacing = MacTokens.Spacing.sm,
                    ) {
                        AvailableTokenChips(available, onTokensChange, activeTokens)
                    }
                }
            }

            // ── Live preview ─────────────────────────────────────────────
            LiveTemplatePreview(
                previewName = previewName,
                modifier = Modifier.padding(top = MacTokens.Spacing.xxs),
            )
        }
        if (showDivider) Box(modifier = Modifier.padding(top = MacTokens.Spacing.xs)) {
            ThemeDivider()
        }
    }
}
