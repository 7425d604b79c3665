package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.MovieSortFeature
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** Heading switch. */
@Composable
private fun HeadingSwitch(isOn: Boolean, label: String, onChange: (Boolean) -> Unit) {
    // The visible label is reused as the switch's accessibility description.
    OrgoSwitch(isOn, onChange, contentDescription = label)
}

@Composable
private fun AddRuleButton(title: String, onClick: () -> Unit) {
    SolidButton(
        title = title, onClick = onClick, size = SolidButtonSize.Compact,
        leadingIcon = FoldersGlyphs.plusCircleFill,
    )
}

/** Card for the movie sort feature priority. */
@Composable
private fun MovieSortPriorityCard(priority: List<MovieSortFeature>, onChange: (List<MovieSortFeature>) -> Unit) {
    val colors = Mac.colors
    // Starts as null and survives recomposition, but is reset whenever this card leaves the
    // composition.
    val draggingId = remember { mutableStateOf<MovieSortFeature?>(null) }
    // Keyed on priority, so a fresh holder is made each time a different list is passed in, rather
    // than keeping an outdated order.
    val current = rememberCurrent(priority)
    SettingsCard(bodyInset = MacTokens.Settings.cardInset) { movieSortPriorityCardContent(priority, current, onChange, colors, draggingId, this) }
}

/** Numbered priority badge: the rank on a filled rounded square. */
@Composable
private fun PriorityBadge(rank: Int, fill: Color, ink: Color) {
    // The square is a fixed size and the rank is shown unpadded, so a two-digit rank such as 10
    // must fit in the same space.
    Box(
        modifier = Modifier.size(NamingFoldersTokens.d22).clip(RoundedCornerShape(MacTokens.Corner.sm)).background(fill),
        contentAlignment = Alignment.Center,
    ) { Text(rank.toString(), style = MacType.monoCaption.copy(fontWeight = FontWeight.Bold), color = ink) }
}

/** Remembers a [Current] holder, re-created whenever [value] changes. */
@Composable
private fun <T> rememberCurrent(value: T): Current<T> = remember(value) { Current(value) }

/** Card for the new movie sort options. */
@Composable
private fun NewMovieSortCard(store: SettingsStore, v: FoldersValues, pick: () -> Unit) {
    val colors = Mac.colors
    SettingsCard(bodyInset = MacTokens.Settings.cardInset) { newMovieSortCardContent(v, pick, store, colors, this) }
}
