package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.OrgoStepper
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The New Movie sort rule switch and the row of controls that sets how many recent
// years of movies are moved to their own sort.
@Composable
private fun NewMovieSortSwitch(v: FoldersValues, pick: () -> Unit, store: SettingsStore) {
    // The switch reads as off whenever no target folder is set, even if the rule flag is saved as
    // enabled.
    val on = v.enableNewMovieRule && v.newMovieFolder != null
    // Turning the rule on without a target folder asks for one first.
    HeadingSwitch(on, "Sort new movies separately", remember(v, pick, store) { { b: Boolean ->
        if (b) { if (v.newMovieFolder == null) pick() else store.setEnableNewMovieRule(true) }
        else store.setEnableNewMovieRule(false)
    } })
}

@Composable
private fun AnimatedVisibilityScope.NewMovieYearsRow(
    colors: MacPalette,
    v: FoldersValues,
    store: SettingsStore,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Move movies released in the last", color = colors.secondaryText, style = MacType.bodyMedium)
        // The stepper allows 0 to 5 years, and 0 reads as "current year" rather than "0 years".
        // For example, 1 shows "1 year" and 3 shows "3 years".
        OrgoStepper(
            value = v.recentMovieYears,
            range = 0..5,
            onChange = remember(store) { { y: Int -> store.setRecentMovieYears(y) } },
            unit = "Years",
            format = remember { { n: Int -> if (n == 0) "current year" else "$n year" + if (n > 1) "s" else "" } },
            decrementLabel = "Fewer years",
            incrementLabel = "More years",
        )
        // The weighted spacer takes the leftover width, which keeps the label and stepper packed
        // at the start of the row.
        Spacer(Modifier.weight(1f))
    }
}
