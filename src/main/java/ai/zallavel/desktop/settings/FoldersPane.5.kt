package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import ai.zallavel.desktop.theme.NamingFoldersTokens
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle

// Series subfolder settings: quick setup presets plus a preview of the resulting
// folder tree, built from the example names.
@Composable
private fun SeriesSubfolderSettings(
  createSeriesSubfolder: Boolean,
  createSeasonSubfolder: Boolean,
  onChange: (createSeriesSubfolder: Boolean, createSeasonSubfolder: Boolean) -> Unit,
  modifier: Modifier = Modifier,
  exampleRootFolder: String = "TV Shows",
  exampleSeriesName: String = "Breaking Bad",
  exampleFileName: String = "Breaking Bad - S01E01 - Pilot.mkv",
  exampleFlatFileName: String = "Show - S01E01.mkv",
) {
  val colors = Mac.colors
  val shape = RoundedCornerShape(MacTokens.Corner.md)

  Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
    // Presets get both current flags and report both through the same onChange.
    QuickSetupPresets(
      series = createSeriesSubfolder,
      season = createSeasonSubfolder,
      onChange = onChange,
    )

    // Clip comes before background so the fill follows the rounded corners.
    Column(
      modifier =
        Modifier
          .clip(shape)
          .background(NamingFoldersColors.previewBackground(colors))
          .border(MacTokens.Border.base, NamingFoldersColors.subtleBorder(colors), shape)
          .padding(MacTokens.Spacing.md),
      verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        MacGlyph(
          FoldersGlyphs.folderFill,
          MacTokens.IconSize.sm,
          colors.signalOrangeText,
        )
        Text(text = "Folder Structure Preview", color = colors.primaryText, style = MacType.calloutSemibold)
      }

      val line1 = "📁 $exampleRootFolder"
      // Series off always gives the flat layout, whatever the season flag says, because season
      // folders only nest inside a series folder.
      val (line2, line3) =
        when {
          !createSeriesSubfolder -> {
            "  └─ 📄 $exampleFlatFileName" to null
          }
          !createSeasonSubfolder -> {
            "  └─ 📁 $exampleSeriesName" to "      └─ 📄 $exampleFileName"
          }
          else -> {
            "  └─ 📁 $exampleSeriesName" to "      └─ 📁 Season 1"
          }
        }
      // The fourth row exists only when both flags are on; each level indents four more spaces (2,
      // 6, 10).
      val line4 =
        if (createSeriesSubfolder && createSeasonSubfolder) {
          "          └─ 📄 $exampleFileName"
        } else {
          null
        }

      // Null rows are dropped, so the preview shows two, three or four lines.
      val lines = buildList {
        add(line1)
        add(line2)
        if (line3 != null) add(line3)
        if (line4 != null) add(line4)
      }

      Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs)) {
        // A fixed line height with Trim.None gives every single-line Text the same height, so the
        // tree rows stay evenly spaced despite emoji glyphs.
        lines.forEach { line ->
          Text(
            text = line,
            color = colors.primaryText,
            style = MacType.monoCompact.copy(
              lineHeight = NamingFoldersTokens.previewLineHeight,
              lineHeightStyle =
                LineHeightStyle(
                  alignment = LineHeightStyle.Alignment.Center,
                  trim = LineHeightStyle.Trim.None,
                ),
            ),
          )
        }
      }
    }
  }
}
