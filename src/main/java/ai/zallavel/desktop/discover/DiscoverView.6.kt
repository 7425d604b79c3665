package ai.zallavel.desktop.discover

import ai.zallavel.core.pipeline.DiscoverRegion
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Placeholder for one discover region's row: an empty-state message once loaded,
// an error message with retry on failure, otherwise a loading spinner.
@Composable
internal fun RowPlaceholder(
    region: DiscoverRegion,
    loaded: Boolean,
    failure: Throwable?,
    what: String,
    emptyText: String? = null,
    retry: () -> Unit,
) {
    // Every state gets the same fixed height, so the row keeps one size across loading, error and
    // empty.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(DiscoverTokens.Dimension.D360),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: loaded is checked first, so a non-null failure is ignored once loaded is
        // true. With neither set, the spinner shows.
        when {
            loaded -> Text(
                text = emptyText ?: "No ${region.displayLabel} titles in $what right now.",
                color = Mac.colors.secondaryText,
                style = MacType.body,
            )
            failure != null -> FailureMessage(
                title = "Couldn't load $what",
                failure = failure,
                retry = retry,
            )
            else -> DiscoverSpinner(label = "Loading $what")
        }
    }
}
