package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor
import ai.zallavel.desktop.components.OrgoInlineErrorRow
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.screens.Spinner
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun FullListContent(editor: CuratedListEditor) {
    val colors = Mac.colors
    // Collecting the state makes this content recompose whenever the editor publishes a new state.
    val st = editor.state.collectAsState().value
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // The failure is checked before the loading flag, so the error row and retry button win
        // even while a load is still flagged as running.
        val failure = st.fullListFailure
        if (failure != null) {
            OrgoInlineErrorRow(
                title = "Couldn't load the list",
                message = failure,
            )
            SolidButton(
                label = "Try Again",
                onClick = editor::loadFullList,
                size = SolidButtonSize.Compact,
            )
        } else if (st.isFullListLoading || st.fullList == null) {
            // This also covers the case where nothing is loading but no list has arrived yet, so
            // the grid branch only runs with a list present.
            Spinner()
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
                horizontalAlignment = Alignment.Start,
            ) {
                editor.previewHeadline?.let {
                    Text(text = it, color = colors.primaryText, style = MacType.bodySemibold)
                }
                editor.previewNote?.let {
                    Text(text = it, color = colors.tertiaryText, style = MacType.callout)
                }
            }
            // Each result is paired with null as the grid's second value.
            ListsPosterGrid(items = editor.fullListResults.map { it to null })
        }
    }
}
