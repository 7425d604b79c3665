package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerResult
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.theme.HubType
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale
import kotlin.Result

private fun floatingActionBarResults(
    resultsDelegate: State<List<Result<RenamerResult>>>,
): List<Result<RenamerResult>> = resultsDelegate.value

/**
 * Locale.ROOT keeps the result independent of the default locale, for example "en" always becomes
 * "EN" and never takes Turkish dotted-I casing.
 */
private fun audioLanguageLabel(language: String): String = language.uppercase(Locale.ROOT)

@Composable
private fun PillRow(
    text: String,
    color: Color,
    fill: Float,
    glyph: ImageVector?,
) {
    Row(
        Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = fill))
            .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a glyph the pill shows text alone.
        if (glyph != null) {
            MacGlyph(glyph, MacTokens.IconSize.sm, color)
        }
        Text(text, color = color, maxLines = 1, style = HubType.calloutSemibold)
    }
}

// Hosts the pill content inside its wrapper.
@Composable
private fun PillBody(body: @Composable () -> Unit) {
    body()
}

@Composable
private fun RowContextMenuContent(
    colors: MacPalette,
    shape: RoundedCornerShape,
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(IntrinsicSize.Max)
            .macShadow(colors.shadow, MacTokens.Shadow.radius, MacTokens.Shadow.y, shape)
            .clip(shape)
            .background(colors.menuSurface)
            .border(MacTokens.Border.thin, colors.cardBorder, shape)
            .padding(MacTokens.Spacing.xs),
    ) {
        for (entry in entries) {
            when (entry) {
                MenuEntry.Separator -> HorizontalDivider(
                    modifier = Modifier.padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xs),
                    thickness = MacTokens.Border.thin,
                    color = colors.cardBorder,
                )
                is MenuEntry.Action -> ContextMenuItem(entry) {
                    // The menu is dismissed before the action runs, so it still closes if run()
                    // throws.
                    onDismiss()
                    entry.run()
                }
            }
        }
    }
}
